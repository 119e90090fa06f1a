package com.ixvaza.android.chat.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.ViewCompat;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.chat.DalChatManager;
import com.ixvaza.android.contacts.ui.SelectContactActivity;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.DalMainActivity;
import com.ixvaza.android.util.AdHelper;
import com.ixvaza.android.util.StorageUtil;
import com.ixvaza.android.xmpp.XmppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows the list of message threads with the time of their
 * latest message and the number of unread messages each thread has, if any.
 */
public class MsgThreadsFragment extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String TAG = MsgThreadsFragment.class.getSimpleName();
    private TextView emptyView;
    private ListView listView;
    private BroadcastReceiver receiver;//服务器消息发送后，重新刷新消息列表
    /**
     * Starts a new loader only when none exists or the last one has finished. This prevents
     * overlapping loads.
     */
    private void startCursorTask() {

        // Returns early when the fragment is not attached to an activity.
        if (getActivity() == null) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        MsgThreadsCursorFragment fragment =
                (MsgThreadsCursorFragment) fragmentManager
                        .findFragmentByTag("load-msg-threads-cursor-task");

        if (fragment == null || fragment.isLoaded()) { // not started to load or
            // completed loading

            fragment = new MsgThreadsCursorFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fragment, "load-msg-threads-cursor-task");
            transaction.commit();
            // the added fragment starts loading the threads in its onCreate
        }
    }

    /**
     * Asks for confirmation, then deletes the specified thread entry from the
     * conversations table
     * 删除对话消息
     *
     * @param user
     *            The user identifier of the thread entry for which its
     *            conversation entry in chat db will be removed
     * @param displayName
     *            The name of the thread to display in the confirmation dialog
     * @param msgCount
     *            Number of messages in the thread to display in the
     *            confirmation dialog
     */
    private void showDeleteConfirmation(final String user, String displayName,
                                        int msgCount) {
        // An empty user is ignored, because nothing could be deleted for it.
        if (user == null || user.length() == 0) {
            return;
        }

        // Chooses the singular or plural word to go into the confirmation text.
        String 消息 = msgCount == 1 ? getString(R.string.message) : getString(R.string.messages);

        String message =
                String.format(getString(R.string.msg_thread_delete_confirmation),
                        displayName, msgCount, 消息);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.okay,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        new DeleteThreadTask().execute(user);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        Dialog dial = builder.create();
        dial.setOwnerActivity(getActivity());
        dial.show();
    }

    /**
     * Given a 动态且可为空的cursor, update the emptyView's visibility and also
     * the listView adapter with the new cursor.
     */
    private void updateListState(Cursor cursor) {
        // A null cursor leaves the views and the adapter as they are.
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            ThreadsCursorAdapter adapter =
                    (ThreadsCursorAdapter) listView.getAdapter();

            if (adapter != null) {
                // How the old cursor is handled is up to the adapter's changeCursor.
                adapter.changeCursor(cursor);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // calls adapter methods related to resuming
        ThreadsCursorAdapter adapter =
                (ThreadsCursorAdapter) listView.getAdapter();

        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Reloads the threads on every start and listens for processed messages only while the
     * fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        startCursorTask();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvaza.android.ACTION_MSGS_PROCESSED");
        // Each register here is matched by the unregister in onStop().
        getActivity().registerReceiver(receiver,filter);
        DalAccount account = DalSessionManager.getInstance(getActivity()).getAccount();
        if (account!= null){
            XmppManager.getInstance(getActivity()).connect(account,false);
        }
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(receiver);

        super.onStop();
    }

    /**
     * Closes the adapter's cursor and releases the adapter.
     */
    @Override
    public void onDestroyView() {
        // Closes the cursor before releasing the adapter, because the adapter might not close it
        // itself.
        ThreadsCursorAdapter adapter =
                (ThreadsCursorAdapter) listView.getAdapter();

        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
            adapter.destroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Receives the conversations cursor loaded by {@link MsgThreadsCursorFragment},
     * removes that fragment and hands the cursor to {@link #updateListState(Cursor)}.
     *
     * @param cursor The Cursor object that results from running a query for
     *               extracting rows from the db
     */
    public void onCursorLoaded(Cursor cursor) {
        // Removes the finished loader so it is not kept past its use.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // Remove the loading fragment
        MsgThreadsCursorFragment fragment =
                (MsgThreadsCursorFragment) fragmentManager
                        .findFragmentByTag("load-msg-threads-cursor-task");

        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            // The cursor can arrive after the user has left the main screen and its state is saved.
            transaction.commitAllowingStateLoss();
        }

        updateListState(cursor);
    }

    public void showThreadOptions(final String user, final String displayName,
                                  final int msgCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

        if (displayName != null && displayName.length() > 0) {
            builder.setTitle(displayName);
        }

        // Present the user with a list of options
        final List<String> items = new ArrayList<String>();

        // Currently the only option offered. The click handler below matches on its text.
        items.add(getString(R.string.msg_thread_delete));


        final String[] finalItems = items.toArray(new String[items.size()]);
        builder.setItems(finalItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (finalItems[item].equals(getString(R.string.msg_thread_delete))) {
                    showDeleteConfirmation(user, displayName, msgCount);
                }
            }
        });

        builder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DalApplication.DEBUG) {
                    String message = Thread.currentThread() + " intent action: "
                            + intent.getAction();
                }

                // Reloads only when at least one message was processed.
                if (intent.getIntExtra("content_msgs_processed",
                    0) > 0) {
                    startCursorTask();
                }
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables this fragment's options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the action bar menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.msg_threads_fragment_actions, menu);
    }

    /**
     * Opens the chat activity for the remote entity of the clicked thread row.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
                            long arg3) {
        ThreadsCursorAdapter threadsAdapter = (ThreadsCursorAdapter) listView.getAdapter();

        if (threadsAdapter != null) {
            // The cursor is read as it is positioned, not moved to the clicked position.
            Cursor cursor = threadsAdapter.getCursor();

            if (cursor == null) {
                return;
            }

            String remoteEntity =
                    cursor.getString(cursor
                            .getColumnIndexOrThrow("user"));

            String remoteEntityName = DalChatManager.getDisplayName(getActivity(), remoteEntity);

            String latestMsg =
                    cursor.getString(cursor
                            .getColumnIndexOrThrow("latest_msg"));

            int unreadMsgCount =
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow("unread_cnt"));

            int msgCount =
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow("msg_cnt"));

            if (DalApplication.DEBUG) {
                String message = "   remoteEntity:     " + remoteEntity;
                message = "   remoteEntityName: " + remoteEntityName;
                message = "   latestMsg:        " + latestMsg;
                message = "   unread count:     " + unreadMsgCount;
                message = "   msg count:        " + msgCount;
            }

            if (remoteEntity != null) {


                Intent intent = new Intent(getActivity(), DalChatActivity.class);

                intent.putExtra("remote_entity",
                        remoteEntity);
                startActivity(intent);
            }
        }
    }

    /**
     * Presents the user with a list of options as to what the long-clicked user
     * will want to do (such as delete the whole thread).
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view,
                                   int position, long arg3) {

        ThreadsCursorAdapter threadsAdapter = (ThreadsCursorAdapter) listView
                .getAdapter();

        if (threadsAdapter != null) {
            Cursor cursor = threadsAdapter.getCursor();

            if (cursor == null) {
                return true;
            }

            String remoteEntity =
                    cursor.getString(cursor
                            .getColumnIndexOrThrow("user"));

            String remoteEntityName = DalChatManager.getDisplayName(getActivity(), remoteEntity);

            String latestMsg =
                    cursor.getString(cursor
                            .getColumnIndexOrThrow("latest_msg"));

            int unreadMsgCount =
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow("unread_cnt"));

            int msgCount =
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow("msg_cnt"));

            if (DalApplication.DEBUG) {
                String message = "   remoteEntity:     " + remoteEntity;
                message = "   remoteEntityName: " + remoteEntityName;
                message = "   latestMsg:        " + latestMsg;
                message = "   unread count:     " + unreadMsgCount;
                message = "   msg count:        " + msgCount;
            }

            if (remoteEntity != null) {
                showThreadOptions(remoteEntity, remoteEntityName, msgCount);
            }
        }
        return true;
    }

    /**
     * Inflates the threads list, attaches the adapter to it and sets up the
     * click listeners. The TextView only shows if there are no messages in the
     * list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Returns no view when there is no container.
        if (container == null) {
            // no parent layout container to attach the view to
            return null;
        }

        if (getActivity() instanceof DalMainActivity) {
            ((DalMainActivity) getActivity()).onFragmentShown(getTag());
        }

        View view = inflater.inflate(R.layout.msg_threads_fragment, container, false);

        emptyView = (TextView) view.findViewById(R.id.noMsgThreadsTextView);

        listView = (ListView) view.findViewById(R.id.msgThreadsListView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        BaseAdapter listViewAdapter = null;

        // Check whether we are showing ads
        boolean showAds = !AdHelper.personalizedAdsDisabled;
        if(showAds) {
            // Builds an ad-capable adapter unless personalized ads are turned off.
            listViewAdapter = MessageThreadAdAdapter.create(getActivity(), null);
        } else
            listViewAdapter = new MsgThreadsAdapter(getActivity(), null);

        listView.setAdapter(listViewAdapter);

        // The actual threads cursor will get loaded by our task, once activity is started

        ViewCompat.setNestedScrollingEnabled(listView, true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Overrides the parent method to act upon different option items being
     * selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_compose:

                Intent intent = new Intent(getActivity(), SelectContactActivity.class);

                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Task that deletes a thread from the conversations db.
     */
    private class DeleteThreadTask extends AsyncTask<String, Void, Integer> {

        private Cursor cursor;
        private List<Pair<String, String>> messagePairs;
        private final FragmentActivity activity = getActivity();

        @Override
        protected Integer doInBackground(String... params) {


            // Collected before the delete, because the attachment records are gone once the
            // conversation is removed.
            messagePairs = ChatDatabaseHelper.getInstance(activity).getRecentAttachments(params[0], -1);
            int rows =
                    ChatDatabaseHelper.getInstance((activity)).deleteConversation(
                            params[0]);

            if (rows > 0) {
                // A fresh cursor is queried only when something was actually deleted.
                cursor = ChatDatabaseHelper.getInstance((activity))
                        .getConversationsCursor();
            }

            return rows;
        }

        @Override
        protected void onPostExecute(Integer result) {
            int msgResId = R.string.msg_thread_delete_error;

            // A result of zero or less means no conversation rows were removed.
            if (result <= 0) {
                // it was not deleted in the first place
                msgResId = R.string.msg_thread_delete_error;
            } else {
                msgResId = R.string.msg_thread_deleted;
                updateListState(cursor);
                if (messagePairs != null) {
                    // File deletion runs off the main thread because it may touch many files.
                    new Thread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    StorageUtil.deleteAttachmentFiles(activity,
                                            messagePairs);
                                }
                            }).start();
                }

            }
            Toast.makeText(activity.getApplicationContext(), msgResId,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
