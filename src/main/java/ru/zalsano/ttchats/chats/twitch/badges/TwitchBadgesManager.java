/*
 * Turns a chat message's badge tag string into a list of scaled badge bitmaps. It fetches images
 * through the API handler and caches them per badge. The URL maps must be filled first by
 * loadGlobalBadgesUrls and, for a channel, loadSubscribersBadgesUrls. Until then the cache methods
 * store nothing and parseBadgesTags returns an empty list. Bitmaps are downloaded lazily the first
 * time a tag names them, then reused from the three bitmap maps. The hasCached checks test key
 * presence in those maps.
 */
package ru.zalsano.ttchats.chats.twitch.badges;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.exceptions.ApiException;
import ru.zalsano.ttchats.chats.twitch.TwitchAPIHandler;

public class TwitchBadgesManager {
	/**
	 * Both axes use the same factor, so the aspect ratio is kept; an 18x18 icon becomes (int) 25.2
	 * = 25 pixels per side, since the cast truncates.
	 */
	private static final float BADGE_WIDTH_SCALE  = 1.4F;
	private static final float BADGE_HEIGHT_SCALE = 1.4F;

	private static final Logger logger = LoggerFactory.getLogger(TwitchBadgesManager.class);

	/**
	 * Written only by loadSubscribersBadgesUrls; parseBadgesTags reads it to choose between the
	 * channel's own subscriber icons and the global subscriber icon.
	 */
	private boolean isCustomSubscribersBadges;

	/**
	 * Bitmap caches keyed by badge; an entry exists only after a successful download and scale.
	 */
	private Map<ETwitchSubscriberBadge,Bitmap>   subscribersBadgesBitmapsMap = new HashMap<ETwitchSubscriberBadge,Bitmap>();
	private Map<ETwitchGlobalBadge,Bitmap> globalBadgesBitmapsMap = new HashMap<ETwitchGlobalBadge,Bitmap>();
	private Map<ETwitchGlobalBitsBadge,Bitmap> bitsGlobalBadgesBitmapsMap = new HashMap<ETwitchGlobalBitsBadge,Bitmap>();

	/**
	 * Null until the matching load call succeeds; while null, the cache methods skip loading, so
	 * lookups return null and the badge is left out.
	 */
	private Map<ETwitchGlobalBadge,String> globalBadgesUrlsMap = null;
	private Map<ETwitchSubscriberBadge,String> subscribersBadgesUrlsMap = null;
	private Map<ETwitchGlobalBitsBadge,String> bitsGlobalBadgesUrlsMap = null;

	private TwitchAPIHandler apiHandler;

	public TwitchBadgesManager(TwitchAPIHandler apiHandler) {
		this.apiHandler = apiHandler;
	}

	/*** Loading and Caching ***/
	/**
	 * Loading all global badges urls
	 */
	public void loadGlobalBadgesUrls () {
		// Both assignments share one try, so if the global call throws, the bits map is not
		// assigned either and keeps its previous value.
		try {
			globalBadgesUrlsMap = apiHandler.getGlobalBadgesUrls();
			bitsGlobalBadgesUrlsMap = apiHandler.getBitsBadgesUrls();
		} catch (ApiException e) {
			logger.error("Error in global badges urls loading: " + e.getExceptionType());
		}
	}

	/**
	 * Loading channel based custom badges urls
	 * @param userId - channel id
	 */
	public void loadSubscribersBadgesUrls (int userId) {
		try {
			subscribersBadgesUrlsMap = apiHandler.getChannelSubscribersBadgesUrls(userId);
		} catch (ApiException e) {
			logger.error("Error in subscribers badges urls loading: " + e.getExceptionType());
		}

		// If the call threw, the field still holds whatever an earlier call stored, so the flag
		// can stay true from before. A non-null but empty map also counts as custom.
		if (subscribersBadgesUrlsMap == null) {
			isCustomSubscribersBadges = false;
		} else {
			isCustomSubscribersBadges = true;
		}
	}

	/**
	 * Loading all global badges
	 */
	@Deprecated
	public void loadAllGlobalBadgesBitmaps() {
		for (ETwitchGlobalBadge key: ETwitchGlobalBadge.values()) {
			cacheGlobalBadgeBitmap(key);
		}
	}

	/**
	 * Loading specified global badge
	 * @param globalBadge specified global badge
	 */
	private void cacheGlobalBadgeBitmap(ETwitchGlobalBadge globalBadge) {
		try {
			// With no URL map nothing is stored, so hasCachedGlobalBadge stays false and
			// parseBadgesTags tries again on each later message with this badge.
			if (globalBadgesUrlsMap != null) {
				String badgeUrl = globalBadgesUrlsMap.get(globalBadge);
				Bitmap iconBitmap = apiHandler.loadImage(badgeUrl);
				// Replaces the downloaded bitmap with the enlarged copy before caching. Filter
				// false makes createScaledBitmap skip bilinear filtering.
				iconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * BADGE_WIDTH_SCALE), (int) (iconBitmap.getHeight() * BADGE_HEIGHT_SCALE), false);
				globalBadgesBitmapsMap.put(globalBadge, iconBitmap);
			}
		} catch (ApiException e) {
			e.printStackTrace();
			logger.error("Error in global badges images loading: " + e.getExceptionType());
		}
	}

	/**
	 * Loading all custom subscribers badges in case channel has custom
	 */
	@Deprecated
	public void loadAllCustomSubscribersBadges() {
		if (isCustomSubscribersBadges) {
			// Walks only the keys the channel's URL map defines, so subscriber tiers the channel
			// lacks are never requested.
			for (ETwitchSubscriberBadge key : subscribersBadgesUrlsMap.keySet()) {
				cacheCustomSubscriberBadgeBitmap(key);
			}
		}
	}

	/**
	 * Loading specified subscriber badge
	 * @param subscriberBadge specified subscriber badge
	 */
	private void cacheCustomSubscriberBadgeBitmap(ETwitchSubscriberBadge subscriberBadge) {
		try {
			if (subscribersBadgesUrlsMap != null) {
				String badgeUrl = subscribersBadgesUrlsMap.get(subscriberBadge);
				Bitmap iconBitmap = apiHandler.loadImage(badgeUrl);
				iconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * BADGE_WIDTH_SCALE), (int) (iconBitmap.getHeight() * BADGE_HEIGHT_SCALE), false);
				subscribersBadgesBitmapsMap.put(subscriberBadge, iconBitmap);
			}
		} catch (ApiException e) {
			e.printStackTrace();
			logger.error("Error in subscriber badge images loading: " + e.getExceptionType());
		}
	}

	/**
	 * Loading specified bits global badge
	 * @param bitsBadge specified bits badge
	 */
	private void cacheGlobalBitsBadgeBitmap(ETwitchGlobalBitsBadge bitsBadge) {
		try {
			if (bitsGlobalBadgesUrlsMap != null) {
				String badgeUrl = bitsGlobalBadgesUrlsMap.get(bitsBadge);
				Bitmap iconBitmap = apiHandler.loadImage(badgeUrl);
				iconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * BADGE_WIDTH_SCALE), (int) (iconBitmap.getHeight() * BADGE_HEIGHT_SCALE), false);
				bitsGlobalBadgesBitmapsMap.put(bitsBadge, iconBitmap);
			}
		} catch (ApiException e) {
			e.printStackTrace();
			logger.error("Error in subscriber badge images loading: " + e.getExceptionType());
		}
	}
	/*** Loading and Caching ***/

	/*** Return data methods ***/
	/**
	 * Getting cached bitmap of specified global badge
	 * @param eTwitchGlobalBadge global badge
	 * @return bitmap
	 */
	@Nullable
	private Bitmap getGlobalBadgeBitmap(@NonNull ETwitchGlobalBadge eTwitchGlobalBadge) {
		return globalBadgesBitmapsMap.get(eTwitchGlobalBadge);
	}

	/**
	 * Getting cached bitmap of specified subscriber badge
	 * @param eTwitchSubscriberBadge subscriber badge
	 * @return bitmap
	 */
	@Nullable
	private Bitmap getSubscriberBadgeBitmap(@NonNull ETwitchSubscriberBadge eTwitchSubscriberBadge) {
		return subscribersBadgesBitmapsMap.get(eTwitchSubscriberBadge);
	}

	/**
	 * Getting cached bitmap of specified bits global badge
	 * @param eTwitchGlobalBitsBadge bits badge
	 * @return bitmap
	 */
	@Nullable
	private Bitmap getBitsGlobalBadgeBitmap(@NonNull ETwitchGlobalBitsBadge eTwitchGlobalBitsBadge) {
		return bitsGlobalBadgesBitmapsMap.get(eTwitchGlobalBitsBadge);
	}
	/*** Return data methods ***/

	/*** Public interfaces ***/
	/**
	 * Parsing and loading all tags of single message
	 * @param badgesTags - badges tags from single message
	 * @return list of cached badges bitmaps
	 */
	public List<Bitmap> parseBadgesTags (@Nullable String badgesTags) {
		ArrayList<Bitmap> badgesBitmapsArray = new ArrayList<Bitmap>();

		// Null and empty input both yield an empty list; otherwise entries are comma separated,
		// each shaped like name/version.
		if ((badgesTags != null) && (!badgesTags.isEmpty())) {
			String[] splitedTagsArr = badgesTags.split(",");

			if (splitedTagsArr.length > 0) {
				Bitmap subscriberBitmap = null;
				Bitmap bitsBitmap = null;

				for (String badgeTag : splitedTagsArr) {
					String[] badgeTagElems = badgeTag.split("/");
					// The part before the slash selects the badge; names that map to nothing
					// return null and the entry is skipped.
					ETwitchGlobalBadge eTwitchGlobalBadge = ETwitchGlobalBadge.getBadgeByName(badgeTagElems[0]);
					if (eTwitchGlobalBadge != null) {
						if (eTwitchGlobalBadge == ETwitchGlobalBadge.BITS) {
							// For bits, the part after the slash picks the tier, and only that
							// tier's image is loaded and remembered.
							ETwitchGlobalBitsBadge bitsBadge = ETwitchGlobalBitsBadge.getByValue(badgeTagElems[1]);
							if (bitsBadge != null) {
								if (!hasCachedGlobalBitsBadge(bitsBadge)) {
									cacheGlobalBitsBadgeBitmap(bitsBadge);
								}
								bitsBitmap = getBitsGlobalBadgeBitmap(bitsBadge);
							}

						} else {
							// This branch also runs for the subscriber badge, so the global
							// subscriber icon is cached even when the channel has custom ones.
							if (!hasCachedGlobalBadge(eTwitchGlobalBadge)) {
								cacheGlobalBadgeBitmap(eTwitchGlobalBadge);
							}
						}

						// Subscriber and bits results are held in single variables, so if a
						// message carries several such entries, the last one wins.
						if (eTwitchGlobalBadge == ETwitchGlobalBadge.SUBSCRIBER) {
							if (isCustomSubscribersBadges()) { // Custom subscribers badges
								// The part after the slash, the subscription length, selects the
								// channel tier; an unmatched value leaves the subscriber icon out.
								ETwitchSubscriberBadge subscriberBadge = ETwitchSubscriberBadge.getBadgeByTime(badgeTagElems[1]);

								if (subscriberBadge != null) {
									if (!hasCachedCustomSubscriberBadge(subscriberBadge)) {
										cacheCustomSubscriberBadgeBitmap(subscriberBadge);
									}
									subscriberBitmap = getSubscriberBadgeBitmap(subscriberBadge);
								}
							} else {
								// Fallback when the channel has no custom map: the generic
								// subscriber icon cached just above.
								subscriberBitmap = getGlobalBadgeBitmap(ETwitchGlobalBadge.SUBSCRIBER);
							}
						} else {
							// Every badge other than subscriber and bits is appended at once, in
							// tag order.
							Bitmap globalBadgeBitmap = getGlobalBadgeBitmap(eTwitchGlobalBadge);
							if (globalBadgeBitmap != null) {
								badgesBitmapsArray.add(globalBadgeBitmap);
							}
						}
					}
				}
				// Appended after the loop, so the subscriber icon then the bits icon always end
				// the list. For "moderator/1,subscriber/12,bits/100" the result is moderator,
				// subscriber, bits.
				if (subscriberBitmap != null) {
					badgesBitmapsArray.add(subscriberBitmap);
				}
				if (bitsBitmap != null) {
					badgesBitmapsArray.add(bitsBitmap);
				}
			}
		}
		return badgesBitmapsArray;
	}


	public boolean isCustomSubscribersBadges () {
		return isCustomSubscribersBadges;
	}
	/**
	 * True only after a bitmap was stored; a failed or skipped load leaves it false, so the load
	 * is retried later.
	 */
	public boolean hasCachedGlobalBadge (ETwitchGlobalBadge globalBadge) {
		return globalBadgesBitmapsMap.containsKey(globalBadge);
	}
	public boolean hasCachedCustomSubscriberBadge (ETwitchSubscriberBadge subscriberBadge) {
		return subscribersBadgesBitmapsMap.containsKey(subscriberBadge);
	}

	public boolean hasCachedGlobalBitsBadge (ETwitchGlobalBitsBadge bitsBadge) {
		return bitsGlobalBadgesBitmapsMap.containsKey(bitsBadge);
	}

}
