/*
 * Lets the user redeem a promo code and shows the promo history below the input. A redeem button
 * click or the keyboard Done action calls redeemPromoCode. That method ignores empty input, checks
 * the network, refuses while a "promo_add-task" fragment is still running, and otherwise adds a
 * new PromoAddTaskFragment. onPromoTaskFinished removes that fragment, re-enables the button,
 * turns the response code into a message, and on success reloads the "promo_history" fragment.
 * History task results reach their UI fragment by tag prefix. An optional "parent_class_name"
 * extra can redirect Up navigation.
 */
package com.ixvaza.android.promos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalCustomer;
import com.ixvaza.android.model.DalStickerSet;
import com.ixvaza.android.ui.CallbackActivity;

public class PromotionsActivity extends CallbackActivity
    implements View.OnClickListener, PromoAddTaskFragment.PromoAddTaskCallbacks,
    PromoHistoryTaskFragment.PromoHistoryTaskCallbacks {
  private static final String TAG = PromotionsActivity.class.getSimpleName();

  private EditText promoCodeEditText;
  private Button redeemButton;
  private ViewGroup redeemProgressLayout;

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.promotions_activity );
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.promotions);
    promoCodeEditText = (EditText) findViewById( R.id.promoCodeEditText );
    promoCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Only the Done action redeems and returns true to consume the event; other actions get
        // default handling.
        if ( actionId == EditorInfo.IME_ACTION_DONE ){
          InputMethodManager imm =
              (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          redeemPromoCode();
          result = true;
        }
        return result;
      }
    });
    redeemButton = (Button) findViewById( R.id.redeemButton );
    redeemButton.setOnClickListener( this );
    redeemProgressLayout = (ViewGroup) findViewById( R.id.redeemProgressLayout );
    FragmentManager fragmentManager = getSupportFragmentManager();
    PromoAddTaskFragment promoAddTaskFragment =
        (PromoAddTaskFragment) fragmentManager.findFragmentByTag( "promo_add-task" );
    // After recreation the retained task fragment may still be running, so the button stays
    // disabled and the progress view stays visible until onPromoTaskFinished.
    if ( promoAddTaskFragment != null && !promoAddTaskFragment.isTaskFinished() ) {
      redeemButton.setEnabled( false );
      redeemProgressLayout.setVisibility( View.VISIBLE );
    } else {
      redeemButton.setEnabled( true );
      redeemProgressLayout.setVisibility( View.GONE );
    }
    Fragment promoHistoryFragment =
        savedInstanceState != null ? fragmentManager.findFragmentByTag( "promo_history" ) : null;
    if ( promoHistoryFragment == null ) {
      String className = PromoHistoryFragment.class.getName();
      FragmentFactory fragmentFactory = fragmentManager.getFragmentFactory();
      promoHistoryFragment = fragmentFactory.instantiate( this.getClassLoader(), className );
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.add( R.id.promotionsActivityLayout, promoHistoryFragment, "promo_history" );
      // commitAllowingStateLoss does not throw when the state has already been saved, but the add
      // may then be lost.
      ft.commitAllowingStateLoss();
    }
  }

  @Override
  public void onClick( View view ) {
    switch ( view.getId() ) {
      case R.id.redeemButton:
        redeemPromoCode();
      default:
        break;
    }
  }

  private void redeemPromoCode() {
    // Empty input returns silently, without hiding the keyboard.
    String promoCode = promoCodeEditText.getText().toString();
    if ( TextUtils.isEmpty( promoCode ) )
      return;
    InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
    imm.hideSoftInputFromWindow( promoCodeEditText.getWindowToken(), 0 );

    if( !NetworkStateMonitor.isNetworkAvailable(this) ){
      Toast.makeText(this, R.string.no_network_available_msg, Toast.LENGTH_SHORT).show();
      return;
    }

    FragmentManager fragmentManager = getSupportFragmentManager();
    PromoAddTaskFragment promoAddTaskFragment = (PromoAddTaskFragment) fragmentManager.findFragmentByTag( "promo_add-task" );
    // Stops a second redemption while one is in flight, for example a Done action and a button tap
    // in quick succession.
    if ( promoAddTaskFragment != null && !promoAddTaskFragment.isTaskFinished() )
      return;
    redeemButton.setEnabled( false );
    redeemProgressLayout.setVisibility( View.VISIBLE );
    promoAddTaskFragment = PromoAddTaskFragment.newInstance( promoCode );
    FragmentTransaction ft = fragmentManager.beginTransaction();
    // Added by tag only, with no container, because the task fragment has no view.
    ft.add( promoAddTaskFragment, "promo_add-task" );
    ft.commit();
  }

  @Override
  public void onPromoTaskStarted() {
  }

  @Override
  public void onPromoTaskFinished( String fragmentTag, DalWebQuery.QueryResult result ) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    PromoAddTaskFragment promoAddTaskFragment = (PromoAddTaskFragment) fragmentManager.findFragmentByTag( "promo_add-task" );
    // Removing the finished fragment lets the next redeem add a new one, and keeps the check in
    // onCreate from reading a stale task.
    if ( promoAddTaskFragment != null ) {
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.remove( promoAddTaskFragment );
      ft.commit();
    }
    redeemButton.setEnabled( true );
    redeemProgressLayout.setVisibility( View.GONE );
    // A null result, such as when no account exists, shows the general error.
    if ( result == null || result.response == null ) {
      onCallFailed( R.string.promo_add_general_error );
      return;
    }
    switch ( result.response ) {
      case SE_ePromotionAlreadyHas:
        onCallFailed( R.string.promo_add_already_has );
        break;
      case SE_ePromotionExpired:
        onCallFailed( R.string.promo_add_expired );
        break;
      case SE_ePromotionInvalidPlatform:
        onCallFailed( R.string.promo_add_invalid_platform );
        break;
      case SE_ePromotionKeyTaken:
        onCallFailed( R.string.promo_add_key_taken );
        break;
      case SE_ePromotionMaxTaken:
        onCallFailed( R.string.promo_add_max_taken );
        break;
      case SE_ePromotionNonRegisteredOnly:
        onCallFailed( R.string.promo_add_nonregistered_only );
        break;
      case SE_ePromotionNotFound:
        onCallFailed( R.string.promo_add_not_found );
        break;
      case SE_ePromotionNotYetAvailable:
        onCallFailed( R.string.promo_add_not_yet_available );
        break;
      case SE_ePromotionRegisteredOnly:
        onCallFailed( R.string.promo_add_registered_only );
        break;
      case SUCCESS:
        // On success the data is a Pair whose second element is the sticker set, if any. When that
        // set has a non-empty name the message includes it, otherwise the plain success text is
        // used.
        Pair<DalCustomer, DalStickerSet> successResponse = (Pair<DalCustomer, DalStickerSet>) result.data;
        String responseMessage = getString( R.string.promo_add_success );
        DalStickerSet stickerSet = successResponse.second;
        String stickerSetName;
        if ( stickerSet != null ) {
          stickerSetName = stickerSet.getName();
          if ( !TextUtils.isEmpty( stickerSetName ) )
            responseMessage = getString( R.string.promo_add_success_2, stickerSetName );
        }
        Toast.makeText( this, responseMessage, Toast.LENGTH_LONG ).show();
        // Reloads the history so the new credit appears.
        PromoHistoryFragment promoHistoryFragment = (PromoHistoryFragment) fragmentManager.findFragmentByTag( "promo_history" );
        if ( promoHistoryFragment != null )
          promoHistoryFragment.reload();
        break;
      // These three cases share the generic network message.
      case INVALID_RESPONSE:
      case NETWORK_ERROR:
      case UNEXPECTED_ERROR:
        onCallFailed( R.string.network_general_error_msg );
        break;
      case NETWORK_TIMEOUT_ERROR:
        onCallFailed( R.string.network_timeout_msg );
        break;
      case UNEXPECTED_RESPONSE:
        // The message text is built from the result data instead of a fixed string resource.
        onCallError( DalWebQuery.getErrorMessage( this, result.data ) );
        break;
      case SE_UNKNOWN:
        onCallFailed( R.string.promo_add_unknown_se );
        break;
      // Any other response value falls back to the general promo error.
      default:
        onCallFailed( R.string.promo_add_general_error );
        break;
    }
  }

  @Override
  public void onPromoTaskCancelled() {
  }

  @Override
	public void	onHistoryLoadStarted() {
	}

	@Override
	public void	onHistoryLoadFinished( String fragmentTag, DalWebQuery.QueryResult result ) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    PromoHistoryTaskFragment promoHistoryTaskFragment =
      (PromoHistoryTaskFragment) fragmentManager.findFragmentByTag( fragmentTag );
    if ( promoHistoryTaskFragment != null ) {
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.remove( promoHistoryTaskFragment );
      ft.commit();
    }
    // The UI fragment tag is the task tag up to the first '-'
    String uiFragmentTag = "";
    try {
      uiFragmentTag = fragmentTag.substring( 0, fragmentTag.indexOf( "-" ) );
    } catch ( Exception e ) {
      uiFragmentTag = "";
    }
    PromoHistoryFragment promoHistoryFragment =
      (PromoHistoryFragment) fragmentManager.findFragmentByTag( uiFragmentTag );
    // Passes the result, which may be null, to the history fragment for display.
    if ( promoHistoryFragment != null )
      promoHistoryFragment.onHistoryTaskFinished( result );
  }

  @Override
  public void	onHistoryLoadCancelled() {
	}

  /**
   * Both the framework and support Up hooks try createParentActivityIntent first and fall back to
   * the default parent only when it returns null.
   */
  @Override
  public Intent getParentActivityIntent() {
    Intent parentActivityIntent = createParentActivityIntent();
    if( parentActivityIntent != null ){
      return parentActivityIntent;
    }else{
      return super.getParentActivityIntent();
    }
  }

  @Override
  public Intent getSupportParentActivityIntent() {
    Intent parentActivityIntent = createParentActivityIntent();
    if( parentActivityIntent != null ){
      return parentActivityIntent;
    }else{
      return super.getSupportParentActivityIntent();
    }
  }

  /**
   * Resolves the "parent_class_name" extra to a class. It returns null when the extra is absent or
   * the class cannot be found.
   */
  public Intent createParentActivityIntent(){
    Intent extras = getIntent();
    String parentClassName = extras.getStringExtra("parent_class_name");
    Intent parentActivityIntent = null;
    if( parentClassName != null ) {
      try {
        parentActivityIntent = new Intent(this, Class.forName(parentClassName));
        return parentActivityIntent;
      } catch ( ClassNotFoundException notFoundEx ) {
        // Unknown parent class: fall back to the default parent.
      }
    }
    return null;
  }

}
