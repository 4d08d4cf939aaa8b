/*
 * Enumerates bits badge tiers keyed by an amount string, maps a string back to its tier and
 * renders a tier as "bits/amount". The constants are declared in string order, not numeric order,
 * so values() and ordinal() do not follow the amount: _200000 comes before _25000.
 */
package ru.zalsano.ttchats.chats.twitch.badges;

import android.support.annotation.Nullable;

public enum ETwitchGlobalBitsBadge
{
	_1("1"),
	_100("100"),
	_1000("1000"),
	_10000("10000"),
	_100000("100000"),
	_1000000("1000000"),
	_200000("200000"),
	_25000("25000"),
	_300000("300000"),
	_400000("400000"),
	_5000("5000"),
	_50000("50000"),
	_500000("500000"),
	_600000("600000"),
	_700000("700000"),
	_75000("75000"),
	_800000("800000"),
	_900000("900000");
	
	
	/**
	 * Prefix used by toString; it is the same text as the BITS name in ETwitchGlobalBadge.
	 */
	public static final String BITS_TAG_NAME = "bits";
	
	public final String value;
	
	ETwitchGlobalBitsBadge(String value)
	{
		this.value = value;
	}
	
	
	@Nullable
	public static ETwitchGlobalBitsBadge getByValue(String value)
	{
		ETwitchGlobalBitsBadge badge;
		
		
		switch (value)
		{
			case "1":		badge = _1;		 break;
			case "100":		badge = _100;	 break;
			case "1000":	badge = _1000;	 break;
			case "10000":	badge = _10000;	 break;
			case "100000":	badge = _100000; break;
			case "1000000":	badge = _1000000;break;
			case "200000":	badge = _200000; break;
			case "25000":	badge = _25000;	 break;
			case "300000":	badge = _300000; break;
			case "400000":	badge = _400000; break;
			case "5000":	badge = _5000;	 break;
			case "50000":	badge = _50000;	 break;
			case "500000":	badge = _500000; break;
			case "600000":	badge = _600000; break;
			case "700000":	badge = _700000; break;
			case "75000":	badge = _75000;	 break;
			case "800000":	badge = _800000; break;
			case "900000":	badge = _900000; break;
			
			default:		badge = null;	 break;
		}
		
		
		return badge;
	}
	
	
	@Override
	public String toString()
	{
		// For example, _1000 gives "bits/1000".
		return BITS_TAG_NAME + "/" + value;
	}
}
