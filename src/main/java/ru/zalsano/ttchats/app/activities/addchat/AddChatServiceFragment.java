/*
 * Base fragment for the add-chat screens. It shows a blocking progress dialog, runs the
 * presenter's addNewChat on a background AsyncTask, and reacts when onAddChatResult or
 * onAddChatTimeout is called by showing a non-cancelable alert whose Ok button opens
 * ChatsListActivity. Subclasses build their own ChatSettings and pass them to asyncAddChatService.
 * The isFragmentActive flag is set true in onResume and false in onStop, and isActive reports it.
 * Screen rotation is locked while the progress dialog is up and released when it is hidden.
 */
package ru.zalsano.ttchats.app.activities.addchat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.activities.chatslist.ChatsListActivity;
import ru.zalsano.ttchats.app.core.ChatItem;
import ru.zalsano.ttchats.app.core.chat_service_events.AddChatResultEvent;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatStartResult;

public abstract class AddChatServiceFragment extends Fragment
        implements AddChatContract.View {
    private static final Logger logger = LoggerFactory.getLogger(AddChatServiceFragment.class);

    /**
     * Set through setPresenter; it must be non-null before asyncAddChatService runs, because the
     * background task calls it directly.
     */
    protected AddChatContract.Presenter mPresenter;

    private boolean isFragmentActive;
    /**
     * Holds the dialog from the latest showEndlessProgressDialog call; hideProgressDialog checks
     * it for null, so hiding before any show only resets the orientation.
     */
    private ProgressDialog mProgressDialog;

    public void showEndlessProgressDialog() {
        // A new dialog replaces the field on every call, so if two are shown in a row only the
        // second can be closed by hideProgressDialog.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getString(R.string.addchat_progressdialog_text));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();

        // Disable sensor-driven orientation change at this moment
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
        }

        // Enable orientation back
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Overrides the lifecycle-driven flag; the next onResume or onStop overwrites whatever is set
     * here.
     */
    public void setFragmentActiveStatus(boolean isFragmentActive) {
        this.isFragmentActive = isFragmentActive;
    }

    @Override
    public void onStart() {
        logger.debug("onStart()");
        super.onStart();
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        logger.debug("onResume()");
        super.onResume();
        // The fragment counts as active from onResume until onStop, so a pause alone leaves
        // isActive true.
        isFragmentActive = true;
    }

    @Override
    public void onStop() {
        logger.debug("onStop()");
        super.onStop();
        isFragmentActive = false;
    }

    @Override
    public void setPresenter(@NonNull AddChatContract.Presenter presenter) {
        logger.debug("set new addchatservice presenter");
        mPresenter = presenter;
    }

    @Override
    public boolean isActive() {
        return isFragmentActive;
    }

    @Override
    public Context getViewContext() {
        // Returns the host activity, which is null while the fragment is detached; the Ok handlers
        // below use it to build their Intent.
        return getActivity();
    }

    @Override
    public void onAddChatResult(AddChatResultEvent e) {
        logger.warn("onAddChatResult()");

        // Hide progress dialog
        hideProgressDialog();

        // Prepare alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getString(R.string.addchat_resultofaddingchat_text));
        // Non-cancelable, so back or an outside tap cannot close it and the Ok button is the only
        // way out, which always leads to the chats list.
        dialogBuilder.setCancelable(false);

        // Only SUCCESS registers the chat with App as a ChatItem flagged true; any other result
        // just shows the error text, and both branches navigate on Ok.
        if (e.getResult() == EChatStartResult.SUCCESS) {
            dialogBuilder.setMessage(getString(R.string.addchat_addchat_result_ok));

            // Register the new chat as active
            App.getInstance().addActiveChat(new ChatItem(e.getChatSettings(), true));
        } else {
            dialogBuilder.setMessage(getString(R.string.addchat_addchat_result_error));
        }

        dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                dialog.dismiss();

                // Start new activity
                Intent intent = new Intent(getViewContext(), ChatsListActivity.class);
                // Opens the chats list on top of the current activity; nothing here finishes the
                // add-chat activity.
                startActivity(intent);
            }
        });

        // Show result of addition of new chat
        dialogBuilder.create().show();
    }

    @Override
    public void onAddChatTimeout() {
        logger.warn("onAddChatResult()");

        // Hide progress dialog
        hideProgressDialog();

        // Prepare alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getString(R.string.addchat_resultofaddingchat_text));
        dialogBuilder.setCancelable(false);

        // Unlike the success branch, a timeout adds nothing to the active chat list before
        // offering the same Ok navigation.
        dialogBuilder.setMessage(R.string.addchat_addtimeoutreached);

        dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                dialog.dismiss();

                // Start new activity
                Intent intent = new Intent(getViewContext(), ChatsListActivity.class);
                startActivity(intent);
            }
        });

        // Show result of addition of new chat
        dialogBuilder.create().show();
    }

    /**
     * The dialog is shown on the calling thread before the task starts, so the caller must be on
     * the UI thread.
     */
    public void asyncAddChatService(ChatSettings chatSettings) {
        showEndlessProgressDialog();
        // Only params[0] is read; the two trailing nulls are extra varargs entries that
        // doInBackground ignores.
        new AddChatAsyncTask().execute(chatSettings, null, null);
    }

    /**
     * Non-static inner class, so it reaches the enclosing fragment's mPresenter.
     */
    public class AddChatAsyncTask extends AsyncTask<ChatSettings, String, String> {

        @Override
        protected String doInBackground(ChatSettings... params) {
            // Runs on a worker thread, so addNewChat may block; the return value is always null
            // and onPostExecute does nothing, so the progress dialog is closed only by
            // onAddChatResult or onAddChatTimeout.
            mPresenter.addNewChat(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String strRes) {

        }
    }
}
