/*
 * Builds a tabbed radial menu for a host activity and turns item selections into screen launches,
 * a sync or a logout. A static list of registered activities lets finishAllActivities close them
 * together and refreshAll mark them for reload. A static outer listener, set through setup or
 * setCallback, sees every selection first and can consume it. When it does not, selections are
 * swallowed while SyncManager.syncing is set, and otherwise they are handled by a switch on
 * MenuIds. setup must run before onItemSelected because it sets the host that every case uses.
 */
package com.telvatec.receive.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.telvatec.radialmenu.RadialMenu;
import com.telvatec.sqbx.R;

import java.util.ArrayList;

public class MenuController implements RadialMenu.ItemSelectedListener {
	
	/**
	 * These tab indexes are passed to addMenu to create tabs, and as the last argument of
	 * addDefaultItem to name the tab it switches to.
	 */
	private static class Tabs{
		public static final int REGULAR  = 0;
		public static final int MODIFY   = 1;
		public static final int SENDRECV = 2; // only available if changes table is available
	}
	/**
	 * Activities that refreshAll can reload. setBusy(true) marks registered ones for reload on
	 * resume, and refresh reloads the caller.
	 */
	public interface Refreshable{
		public boolean isBusy();
		public void setBusy(boolean isBusy);
		public void refresh();
	}
	/**
	 * These ids are the values passed to onItemSelected, and they pick its switch case.
	 */
	public static class MenuIds{
		
		//regular tab
		public static final int RECEIVE_MENU  = 1; // opens the modification tab
		
		public static final int DELIVERY      = 2;
		public static final int SYNC          = 3;
		public static final int PACKAGES      = 4;
		public static final int ACTION        = 5;
		public static final int MODIFY        = 6;
		public static final int SCANTOMODIFY  = 7;
		public static final int LOGOUT        = 8;
		
		// 1st modification menu
		public static final int MULTIRECEIVE  = 9;
		public static final int VERIFY        = 10;
		public static final int SCANTOMODIFY2 = 11;
		public static final int MODIFY2       = 12;
		public static final int RECEIVE       = 13;
		public static final int ROUTES        = 14;
		public static final int GOBACK        = 15;
		
		// changes table available
		public static final int ADMIN = 16;
		
		// sender/receiver tab
		public static final int SENDERS       = 17;
		public static final int RECIPIENTS    = 18;
		
	}
	
	/**
	 * This list is static and shared by every controller, and it keeps each registered activity
	 * until unregister or finishAllActivities removes it.
	 */
	private static final ArrayList<ActionBarActivity> activeActivities = new ArrayList<ActionBarActivity>();
	
	/**
	 * Finishes every registered activity except the caller, empties the list, and then finishes
	 * the caller whether or not it was registered.
	 */
	public static void finishAllActivities(ActionBarActivity caller){
		for(int i = 0; i < activeActivities.size(); i++){
			ActionBarActivity act = activeActivities.get(i);
			// The caller is skipped here so that it is finished once, at the end.
			if(act.equals(caller)) continue;
			act.finish();
		}
		activeActivities.clear();
		caller.finish();
	}
	
	/**
	 * Refreshes every registered activity, then the caller itself.
	 * @param caller
	 */
	public static void refreshAll(ActionBarActivity caller){
		// A registered caller is marked here with setBusy(true) and refreshed below with
		// refresh.
		for(int i = 0; i < activeActivities.size(); i++){
			ActionBarActivity act = activeActivities.get(i);
			if(act instanceof Refreshable){
				((Refreshable)act).setBusy(true);
			}
		}
		// Only the caller reloads immediately, and the other registered activities are just marked
		// busy.
		if(caller instanceof Refreshable){
			((Refreshable)caller).refresh();
		}
	}
	public static void register(ActionBarActivity act){
		// A screen registers before it opens another, so it is marked to reload when it returns.
		if(act instanceof Refreshable) ((Refreshable)act).setBusy(true);
		// A second register of the same activity adds no duplicate entry, but setBusy(true) above
		// still runs on every call.
		if(activeActivities.contains(act)) return;
		activeActivities.add(act);
	}
	public static void unregister(ActionBarActivity act){
		// Removing an activity that was never registered leaves the list unchanged.
		activeActivities.remove(act);
	}
	
	
	public void dismissMenu(){
		// Before setup has run there is no menu, so this call does nothing.
		if(menu == null) return;
		menu.hide();
	}
	
	private RadialMenu menu;
	/**
	 * This field is static, so the listener passed to the most recent setup or setCallback applies
	 * to every controller instance.
	 */
	private static RadialMenu.ItemSelectedListener listener;
	private ActionBarActivity host;
	/**
	 * When this is true, launching another screen also finishes every registered activity and the
	 * host.
	 */
	private boolean closeOnSelect;
	
	public void setup(ActionBarActivity caller, RadialMenu.ItemSelectedListener listener, boolean closeOnSelect){
		Resources r = caller.getApplicationContext().getResources();
		
		menu = new RadialMenu();
		menu.showDefaultMenu(caller);
		this.closeOnSelect = closeOnSelect;
		
		menu.addMenu(caller, Tabs.REGULAR);
		// This item has no listener and only switches to the MODIFY tab.
		menu.addDefaultItem(r.getString(R.string.menu_receive),r.getDrawable(R.drawable.receive), MenuIds.RECEIVE_MENU, Tabs.REGULAR, Tabs.MODIFY);
		menu.addDefaultItemWithListener(r.getString(R.string.menu_deliver),r.getDrawable(R.drawable.deliver), MenuIds.DELIVERY, Tabs.REGULAR, this);
		menu.addDefaultItemWithListener(r.getString(R.string.menu_sync),r.getDrawable(R.drawable.synchronize), MenuIds.SYNC, Tabs.REGULAR, this);
		menu.addDefaultItemWithListener(r.getString(R.string.menu_packages),r.getDrawable(R.drawable.packages), MenuIds.PACKAGES, Tabs.REGULAR, this);
		menu.addDefaultItemWithListener(r.getString(R.string.menu_action),r.getDrawable(R.drawable.action), MenuIds.ACTION, Tabs.REGULAR, this);
		if(MainActivity.changesTableExists){
			 // The ADMIN item opens the SENDRECV tab, which is created further down under the same
			 // flag.
			 menu.addDefaultItem(r.getString(R.string.menu_admin),r.getDrawable(R.drawable.admin), MenuIds.ADMIN, Tabs.REGULAR, Tabs.SENDRECV);
		}
		if(MainActivity.routingEnabled){
			menu.addDefaultItemWithListener(r.getString(R.string.menu_routing),r.getDrawable(R.drawable.routing), MenuIds.ROUTES, Tabs.REGULAR, this);
		}
		menu.addDefaultItemWithListener(r.getString(R.string.menu_logout),r.getDrawable(R.drawable.logout), MenuIds.LOGOUT, Tabs.REGULAR, this);
		
		//modification first menu
		menu.addMenu(caller, Tabs.MODIFY);
		if(MainActivity.changesTableExists){
			menu.addMenu(caller, Tabs.SENDRECV);
		}
		menu.addDefaultItemWithListener(r.getString(R.string.menu_single_receive),r.getDrawable(R.drawable.receive), MenuIds.RECEIVE, Tabs.MODIFY, this);
		menu.addDefaultItemWithListener(r.getString(R.string.menu_multi_receive),r.getDrawable(R.drawable.multireceive), MenuIds.MULTIRECEIVE, Tabs.MODIFY, this);
		menu.addDefaultItemWithListener(r.getString(R.string.menu_verify),r.getDrawable(R.drawable.verify), MenuIds.VERIFY, Tabs.MODIFY, this);
		menu.addDefaultItemWithListener(r.getString(R.string.menu_modify),r.getDrawable(R.drawable.scantomodify), MenuIds.MODIFY, Tabs.MODIFY, this);
		menu.addDefaultItemWithListener(r.getString(R.string.menu_scan_to_modify),r.getDrawable(R.drawable.scantomodifyblue), MenuIds.SCANTOMODIFY2, Tabs.MODIFY, this);
		// last argument is the tab to switch to
		menu.addDefaultItem(r.getString(R.string.menu_go_back),r.getDrawable(R.drawable.back), MenuIds.GOBACK, Tabs.MODIFY, Tabs.REGULAR);
		
		if(MainActivity.changesTableExists){
			menu.addDefaultItemWithListener(r.getString(R.string.menu_recipients),r.getDrawable(R.drawable.recipient), MenuIds.RECIPIENTS, Tabs.SENDRECV, this);
			menu.addDefaultItemWithListener(r.getString(R.string.menu_senders),r.getDrawable(R.drawable.senders), MenuIds.SENDERS, Tabs.SENDRECV, this);
			menu.addDefaultItem(r.getString(R.string.menu_go_back),r.getDrawable(R.drawable.back), MenuIds.GOBACK, Tabs.SENDRECV, Tabs.REGULAR);
		}
		// This assigns the static listener, so the null passed by setupSimple clears any callback
		// that was set earlier.
		this.listener = listener;
		this.host = caller;
	}
	
	
	/**
	 * Same as setup, but with no outer listener.
	 */
	public void setupSimple(ActionBarActivity caller, boolean closeOnSelect){
		setup(caller, null, closeOnSelect);
	}
	
	/** Sets the outer listener that every controller's items reach first; null clears it. */
	public static void setCallback(RadialMenu.ItemSelectedListener callback){
		listener = callback;
	}

	@Override
	public boolean onItemSelected(int id) {
		
		// If the outer listener returns true, the selection is consumed and none of the handling
		// below runs.
		if(listener != null){
			if( listener.onItemSelected(id) ){
				return true;
			}
		}
		
		// While a sync is running, every selection is reported as handled and does nothing.
		if( SyncManager.syncing ) return true;
		Intent i;
		Resources resource = host.getApplicationContext().getResources();
		switch(id){
			case MenuIds.SYNC:
			
				SyncManager msync = new SyncManager(host);
				msync.startSync(new SyncManager.StatusListener() {
					@Override
					public void onStatus(int status) {
						// Only a successful sync reloads anything. A MainActivity host reloads
						// through the static refreshList, while other hosts refresh all registered
						// activities when any exist or when the host itself is Refreshable.
						if(status == SyncManager.STATUS_SUCCESS){
							if( host.getClass().equals(MainActivity.class) ){
								MainActivity.refreshList();
							} else if( activeActivities.size() > 0 || host instanceof Refreshable ){
								MenuController.refreshAll(host);
							}
						}
					}
				});
				
			break;
			case MenuIds.DELIVERY:
				i = new Intent(host.getApplicationContext(), AddDelivered.class);
				
		
				// A host that was opened as the delivery screen (code "DELV") does not open
				// another one.
				String previousCode = host.getIntent().getStringExtra("code");
				if(previousCode != null && previousCode.equals("DELV")){ 
					
					return true;
				}

				i.putExtra("codeword", resource.getString(R.string.common_deliver));
				// These extras come from the static MainActivity.receiptStatus, which must be set
				// before this item is selected.
				i.putExtra("code", MainActivity.receiptStatus.getKey()); 
				i.putExtra("signature", MainActivity.receiptStatus.getMaxLevel());
				i.putExtra("release", MainActivity.receiptStatus.getLevel());
				host.startActivity(i);
				if(closeOnSelect) finishAllActivities(host);
				break;
			case MenuIds.LOGOUT:
				// Logout asks for confirmation in a dialog built from a custom layout, and only
				// the yes button starts the sign-out.
				View view = host.getLayoutInflater().inflate(R.layout.basic_dialog, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(host);
				
				final AlertDialog dialog = builder.create();
				
				final TextView tv = (TextView) view.findViewById(R.id.TextView01);
				
				
				final TextView title = (TextView) view.findViewById(R.id.dialogTitle);
				
				dialog.setView(view, 0, 0, 0, 0);
				tv.setText(resource.getString(R.string.main_quit_application_message));
	
				title.setText(resource.getString(R.string.main_quit_application));
				
				title.setTextSize(27);
				
				dialog.setButton(resource.getString(R.string.common_yes), new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						SyncManager smgr = new SyncManager(host);
						smgr.startSync(new SyncManager.StatusListener(){
	
							@Override
							public void onStatus(int status) {
								// This block runs for every sync status, including failures, so
								// logout goes ahead even when the final sync fails.
								MainActivity.printerTask.close();
								Intent intent = new Intent(host, Login.class);
								// CLEAR_TASK together with NEW_TASK empties the task, so Login is
								// left as the only screen.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.putExtra("ErrorMessage", host.getResources().getString(R.string.login_logout));
								host.finish();
								host.startActivity(intent);
							}
							
						});
					}
				});
				
				// The no button has an empty handler, so pressing it only closes the dialog.
				dialog.setButton2(resource.getString(R.string.common_no), new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				

				dialog.show();
			break;
		case MenuIds.VERIFY:
			i = new Intent(host.getApplicationContext(), MultiReceivePager.class);
			// The "receive" extra selects the MultiReceivePager mode: 1 is multi-receive, 2 is
			// receive, 3 is verify and 4 is modify. A new pager starts only when the host's own
			// extra differs, and since that extra defaults to 0, hosts that are not pagers always
			// launch one. For example, a host opened with receive=3 ignores VERIFY.
			if( host.getIntent().getIntExtra("receive", 0) != 3){
				i.putExtra("receive", 3);
				host.startActivity(i);
				if(closeOnSelect) finishAllActivities(host);
				
			} 
			break;
		case MenuIds.MULTIRECEIVE:
			i = new Intent(host.getApplicationContext(), MultiReceivePager.class);
			if( host.getIntent().getIntExtra("receive", 0) != 1 ){
				i.putExtra("receive", 1);
				host.startActivity(i);
				if(closeOnSelect) finishAllActivities(host);
			}

			break;
		case MenuIds.PACKAGES:
			i = new Intent( host.getApplicationContext(),
							PackageSearch.class );
			// The screen launches only when the host is not already that screen. With
			// closeOnSelect set, host is cleared after finishing, so this controller must be set
			// up again before it handles another selection.
			if(host.getClass() != PackageSearch.class) {
			   host.startActivity(i);
			   if(closeOnSelect) {
				   finishAllActivities(host);
				   host = null;
			   }
			}
			break;
			
		case MenuIds.SCANTOMODIFY2:
			i = new Intent( host.getApplicationContext(),
							AddDelivered.class );
			String scanCode; 
			
			scanCode = host.getIntent().getStringExtra("code");
			// A host already running in scan-to-modify mode does not open a second one.
			if(scanCode != null && scanCode.equals("SCANTOMODIFY")) return true;
			
			
			i.putExtra( "code", "SCANTOMODIFY" );
			i.putExtra( "codeword", resource.getString(R.string.menu_scan_to_modify) );
			host.startActivity(i);
			if(closeOnSelect) finishAllActivities(host);
			break;
			
		case MenuIds.RECEIVE:
			i = new Intent( host.getApplicationContext(), MultiReceivePager.class );
			if( host.getIntent().getIntExtra("receive", 0) != 2){
				i.putExtra("receive", 2);
				host.startActivity(i);
				if(closeOnSelect) finishAllActivities(host);
			}
			break;
			
		case MenuIds.MODIFY:
			i = new Intent( host.getApplicationContext(), MultiReceivePager.class );
			if( host.getIntent().getIntExtra("receive", 0) != 4){
				i.putExtra("receive", 4);
				host.startActivity(i);
				if(closeOnSelect) finishAllActivities(host);
			}
			break;
			
		case MenuIds.ACTION:
			
			i = new Intent( host.getApplicationContext(),
					Action.class );

			if(host.getClass() != Action.class) {
			   host.startActivity(i);	
			   if(closeOnSelect) {
				   finishAllActivities(host);
				   host = null;
			   }
			}
					
			break;
		case MenuIds.SENDERS:
			i = new Intent( host.getApplicationContext(), SenderList.class);
			if(host.getClass() != SenderList.class) {
			   host.startActivity(i);
			   if(closeOnSelect) {
				   finishAllActivities(host);
				   host = null;
			   }
			}
			break;
		case MenuIds.RECIPIENTS:
			i = new Intent( host.getApplicationContext(), RecipientList.class);
			if(host.getClass() != RecipientList.class) {
			   host.startActivity(i);	
			   if(closeOnSelect) {
				   finishAllActivities(host);
				   host = null;
			   }
			}
			break;
		case MenuIds.GOBACK:
			// The tab switch for GOBACK is handled by the menu through the target tab given in
			// setup, so there is nothing to do here.
			break;	
		case MenuIds.ROUTES:
			i = new Intent(host.getApplicationContext(), Routing.class);
			// The routing screen is started with this explicit action string in addition to its
			// class.
			i.setAction("com.telvatec.sqbx.main.ROUTES");
			if(host.getClass() != Routing.class){
				host.startActivity(i);
				if(closeOnSelect) {
					finishAllActivities(host);
					host = null;
				}
			}
			break;
		default:
			 break;
		}
		
		// Every path reaches this point or returns true earlier, so the menu always treats a
		// selection as handled.
		return true;
	}
}
