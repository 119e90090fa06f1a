/*
 * Shows the account's credit history in a list and opens a details screen when an entry is tapped.
 * When the adapter starts empty, refreshContent checks the network and either shows a retry
 * message or adds a headless CreditHistoryTaskFragment under the tag getTag()+"-task" to fetch the
 * history. The result comes back through onCreditHistoryFetched, which fills the adapter, toggles
 * the progress bar and message views, and copies the items into a retained RetainedDataFragment
 * under getTag()+"-data". On recreation, onCreate rebuilds the adapter from that retained list, so
 * onActivityCreated skips the fetch.
 */
package com.ixvaza.android.credits.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.calllogs.ui.CallDetailsActivity;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.incentives.ui.IncentiveDetailsActivity;
import com.ixvaza.android.model.AppliedCredit;
import com.ixvaza.android.model.DalCallDetails;
import com.ixvaza.android.model.DalIncentive;
import com.ixvaza.android.model.DalPurchase;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.model.PromoCredit;
import com.ixvaza.android.model.ReferredUser;
import com.ixvaza.android.promos.ui.PromotionsActivity;
import com.ixvaza.android.referrals.ui.ReferralsActivity;
import com.ixvaza.android.stickers.ui.StickerSetDetailsActivity;

import java.util.List;

/**
 * Fragment containing logic necessary for displaying the user's credit history.
 * Credit history information is initially fetched from backend web services and
 * then retained across configuration changes.
 */
public class CreditHistoryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
   /** Tag labeling messages emitted by this class. */
   private static final String TAG = CreditHistoryFragment.class.getSimpleName();

   private CreditHistoryAdapter adapter;     /** Handles display of application history items. */

   /**
    * Gets list of credit history asynchronously via headless fragment task.
    */
   private void startHistoryTask()
   {
      // startHistoryTask can run while the fragment is detached, and the fragment manager comes
      // from the activity, so it quietly does nothing then.
      if (getActivity() == null)
      {
         return;
      }

      // Both helper tags are built from this fragment's tag, so a fragment added without a tag
      // uses "null-task" and "null-data", and two such fragments would share them.
      String tag = getTag()+"-task";
      FragmentManager fm = getActivity().getSupportFragmentManager();

      CreditHistoryTaskFragment historyTask = (CreditHistoryTaskFragment) fm.findFragmentByTag(tag);
      if (DalApplication.DEBUG) { String msg = "asyncGetCreditHistory() - task fragment with tag "+tag+" is "+historyTask; }
      // A task still running, for example one kept across a rotation by setRetainInstance, is
      // reused instead of starting a second request; a new one is added only when none exists or
      // the last one has finished.
      if (historyTask == null || historyTask.isTaskFinished())
      {
         String type = null;
         Bundle args = getArguments();
         if (args != null)
         {
            type = args.getString("type");
         }

         // Only the credit type is passed on; from and to are null and the count is 0, so no range
         // or limit is set here.
         historyTask = CreditHistoryTaskFragment.newInstance(type, null, null, 0);

         FragmentTransaction transaction = fm.beginTransaction();
         // The task fragment has no view and starts its FetchTask in its own onCreate, so adding
         // it is enough to start the request. It reports through
         // CreditHistoryTaskFragment.Callbacks on the hosting activity.
         transaction.add(historyTask, tag);
         transaction.commit();
      }
   }

   /**
    * Sets appropriate state of credit history area of view as a
    * function network connectivity.
    */
   private void refreshContent()
   {
      // Initially don't show 'no history' then toggle later on after error or success
      TextView noHistoryView = (TextView) getView().findViewById(R.id.noHistoryTextView);
      // The no-history text is shown only after a successful fetch that leaves the adapter empty.
      noHistoryView.setVisibility(View.GONE);

      // Set visibility of the progress bar and various msg widgets
      ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
      View msgLayout = getView().findViewById(R.id.msgLayout);

      // With no network no task is started; the message area shows the no-connection text, and the
      // retry button calls this method again.
      if (!NetworkStateMonitor.isNetworkAvailable(getContext()))
      {
         progressBar.setVisibility(View.GONE);
         msgLayout.setVisibility(View.VISIBLE);

         TextView msgView = (TextView) getView().findViewById(R.id.msgTextView);
         msgView.setText(R.string.no_connection_try_again);
      }
      else
      {
         progressBar.setVisibility(View.VISIBLE);
         msgLayout.setVisibility(View.GONE);

         // The progress bar stays visible until onCreditHistoryFetched hides it.
         startHistoryTask();
      }
   }

   /**
    * Keeps the adapter's items in a retained fragment so a recreated CreditHistoryFragment can
    * rebuild its list without fetching again.
    */
   private void updateRetainedData()
   {
      try
      {
         String tag = getTag()+"-data";
         FragmentManager fm = getActivity().getSupportFragmentManager();

         RetainedDataFragment dataFragment = (RetainedDataFragment) fm.findFragmentByTag(tag);
         if (dataFragment == null)
         {
            // commit() runs the add later, but the local reference is already usable, so
            // setCredits below works on a new fragment as well.
            dataFragment = new RetainedDataFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(dataFragment, tag);
            transaction.commit();
         }

         dataFragment.setCredits(this.adapter.getItems());
      }
      catch (Exception e)
      {
         // Any exception is caught, such as a null activity after detaching or a commit after
         // state is saved. The retained copy is then not updated, and the next instance fetches
         // again.
         if (DalApplication.DEBUG) { String msg = "Exception in updateRetainedDataFragment() "+e; }
      }
   }

   /*----------*/
   /* Lifecycle callbacks */
   /*----------*/

   @Override
   public void onPause()
   {
      // Like the other pass-through lifecycle callbacks here, it only builds a debug message when
      // DalApplication.DEBUG is set and otherwise defers to the superclass.
      if (DalApplication.DEBUG) { String msg = "onPause() - "+this; }
      super.onPause();
   }

   @Override
   public void onResume()
   {
      super.onResume();
      if (DalApplication.DEBUG) { String msg = "onResume() - "+this; }
   }

   @Override
   public void onStart()
   {
      super.onStart();
      if (DalApplication.DEBUG) { String msg = "onStart() - "+this; }
   }

   @Override
   public void onStop()
   {
      if (DalApplication.DEBUG) { String msg = "onStop() - "+this; }

      super.onStop();
   }

   /**
    * Called when the fetch of credit history from backend completes.
    *
    * @param queryResult query result information, including outcome plus data if query successful
    */
   public void onCreditHistoryFetched(DalWebQuery.QueryResult queryResult)
   {
      if (DalApplication.DEBUG) { String msg = "onGetCreditHistoryTaskFinished() - "+this; }

      // 0 means "no message"; any positive string resource id makes the message area visible
      // further down.
      int rsrcId = 0;

      if (DalWebQuery.WebQueryResponse.SUCCESS.equals(queryResult.response))
      {
         // Add the credit history items to adapter view
         @SuppressWarnings("unchecked")
         List<AppliedCredit> credits = (List<AppliedCredit>) queryResult.data;
         // A successful response with null data adds nothing and leaves the retained copy
         // unchanged, but still counts as success for the no-history check.
         if (credits != null)
         {
            this.adapter.addItems(credits);
            updateRetainedData();
         }

         // Show no-history-found message if history list empty
         View historyView = getView();
         // The view can be gone if the result arrives after onDestroyView, so each view lookup
         // here is guarded.
         if (historyView != null)
         {
            TextView noHistoryView = (TextView) historyView.findViewById(R.id.noHistoryTextView);
            if (this.adapter.isEmpty())
            {
               noHistoryView.setVisibility(View.VISIBLE);
            }
            else
            {
               noHistoryView.setVisibility(View.GONE);
            }
         }
      }
      else
      {
         // Example: a failed fetch with 0 items in the adapter sets rsrcId to error_try_again, so
         // the message and retry button appear. A failure with items already shown sets nothing,
         // and only the progress bar is hidden.
         if (this.adapter.isEmpty())
         {
            rsrcId = R.string.error_try_again;
         }
         else
         {
            // Cached history stays visible, so no error message is shown
         }
      }

      View rootView = getView();
      if (rootView != null)
      {
         // Toggle visibility of progress bar and content area
         ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
         // The progress bar is hidden for both success and failure, because the request is over
         // either way.
         progressBar.setVisibility(View.GONE);
         View msgLayout = getView().findViewById(R.id.msgLayout);

         if (rsrcId > 0)
         {
            TextView msgView = (TextView) getView().findViewById(R.id.msgTextView);
            msgView.setText(rsrcId);
            msgLayout.setVisibility(View.VISIBLE);
         }
         else
         {
            msgLayout.setVisibility(View.GONE);
         }
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      if (DalApplication.DEBUG) { String msg = "onActivityCreated() - "+this; }

      // The fetch runs only when onCreate found no retained items. A success that returned an
      // empty list leaves the adapter empty too, so the history is fetched again after each
      // recreation.
      if (this.adapter.isEmpty())
      {
         refreshContent();
      }

      ListView applicationHistoryListView = (ListView) getView().findViewById(R.id.historyListView);
      // The adapter was created in onCreate, which runs before this method, so it is never null
      // here.
      applicationHistoryListView.setAdapter(this.adapter);
      applicationHistoryListView.setOnItemClickListener(this);

      Button retryButton = (Button) getView().findViewById(R.id.retryButton);
      retryButton.setOnClickListener(this);
   }

   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      if (DalApplication.DEBUG) { String msg = "onAttach() - "+this; }
   }

   @SuppressWarnings("deprecation")
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      if (DalApplication.DEBUG) { String msg = "onCreate() - "+this; }

      String tag = getTag()+"-data";
      FragmentManager fm = getActivity().getSupportFragmentManager();

      // A RetainedDataFragment found here survived a configuration change through
      // setRetainInstance. Its credits are the list last passed to setCredits, and they seed the
      // new adapter.
      RetainedDataFragment dataFragment = (RetainedDataFragment) fm.findFragmentByTag(tag);
      if (dataFragment != null && dataFragment.credits != null)
      {
         this.adapter = new CreditHistoryAdapter(getActivity(), dataFragment.credits);
      }
      else
      {
         this.adapter = new CreditHistoryAdapter(getActivity());
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      if (DalApplication.DEBUG) { String msg = "onCreateView() - "+this; }
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      return inflater.inflate(R.layout.history_ui_fragment, container, false);
   }

   @Override
   public void onDestroy()
   {
      if (DalApplication.DEBUG) { String msg = "onDestroy() - "+this; }
      super.onDestroy();
   }

   @Override
   public void onDestroyView()
   {
      if (DalApplication.DEBUG) { String msg = "onDestroyView() - "+this; }
      super.onDestroyView();
   }

   @Override
   public void onDetach()
   {
      if (DalApplication.DEBUG) { String msg = "onDetach() - "+this; }
      super.onDetach();
   }

   @Override
   public void onClick(View view)
   {
      // Only the retry button is handled; clicks from any other view are ignored.
      switch (view.getId())
      {
         case R.id.retryButton:
            refreshContent();
            break;
      }
   }

   /**
    * 
    * Called when an item in the list is clicked.
    * 
    * @param parent the AdapterView where the click happened.
    * @param view the view within the AdapterView that was clicked.
    * @param position the position of the view in the adapter.
    * @param id the row id of the item that was clicked.
    */
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      if (DalApplication.DEBUG) { String msg = "onItemClick() - position:              "+position; }
      if (DalApplication.DEBUG) { String msg = "onItemClick() - credit (via ListView): "+parent.getItemAtPosition(position); }

      // The item is taken from the AdapterView at the clicked position, so it is whatever the
      // CreditHistoryAdapter returns for that row.
      AppliedCredit credit = (AppliedCredit) parent.getItemAtPosition(position);

      if (credit != null)
      {
         Object typeDetails = credit.getTypeDetails();
         if (typeDetails != null)
         {
            // The screen that opens depends on the runtime class of the credit's type details.
            // Each launch except a purchase passes the hosting activity's class name as
            // parent_class_name.
            if (typeDetails instanceof DalCallDetails)
            {
               Intent intent = new Intent(getActivity(), CallDetailsActivity.class);
               intent.putExtra("dal_call_details", (DalCallDetails) typeDetails);
               intent.putExtra("parent_class_name", getActivity().getClass().getName());
               startActivity(intent);
            }
            else if (typeDetails instanceof DalIncentive)
            {
               DalIncentive incentive = (DalIncentive) typeDetails;
               // The incentive is marked awarded, with progress set to its goal, before it goes to
               // IncentiveDetailsActivity. These setters change the object returned by
               // getTypeDetails.
               incentive.setAwarded(true);
               incentive.setProgress(incentive.getGoal());

               Intent intent = new Intent(getActivity(), IncentiveDetailsActivity.class);
               intent.putExtra("incentive", incentive);
               intent.putExtra("parent_class_name", getActivity().getClass().getName());
               startActivity(intent);
            }
            else if (typeDetails instanceof PromoCredit)
            {
               Intent intent = new Intent(getActivity(), PromotionsActivity.class);
               intent.putExtra("parent_class_name", getActivity().getClass().getName());
               startActivity(intent);
            }
            else if (typeDetails instanceof DalPurchase)
            {
               // Purchases open no details screen
            }
            else if (typeDetails instanceof ReferredUser)
            {
               Intent intent = new Intent(getActivity(), ReferralsActivity.class);
               intent.putExtra("parent_class_name", getActivity().getClass().getName());
               startActivity(intent);
            }
            else if (typeDetails instanceof DalStickerSet)
            {
               DalStickerSet stickerSet = (DalStickerSet) typeDetails;
               // The sticker set is marked as owned before it is passed to
               // StickerSetDetailsActivity.
               stickerSet.setOwned(true);

               Intent intent = new Intent(getActivity(), StickerSetDetailsActivity.class);
               intent.putExtra("sticker_set", stickerSet);
               intent.putExtra("parent_class_name", getActivity().getClass().getName());
               startActivity(intent);
            }
         }
      }
   }

   /*----------*/
   /* Inner class */
   /*----------*/

   public static class RetainedDataFragment extends Fragment
   {
      /**
       * Stays null until setCredits is called; onCreate in the outer fragment checks for null
       * before using it.
       */
      private List<AppliedCredit> credits;

      public void setCredits(List<AppliedCredit> entries)
      {
         this.credits = entries;
      }

      @Override
      public void onCreate(Bundle savedInstanceState)
      {
         super.onCreate(savedInstanceState);
         if (DalApplication.DEBUG) { String tag = TAG; }
         // Keeps this instance, and the credits it holds, when the activity is recreated. It is
         // dropped only when the activity finishes for good.
         setRetainInstance(true);          // Retain fragment even through configuration changes
      }
   }
}
