/*
 * Routes a RequestInfo to whatever shows it: an action handler, the notepad or map activity, an
 * in-place module build, an alert or a plain intent. request() first loads any config packages the
 * module lists as required. It does this on a worker thread behind a progress dialog, then calls
 * execute() on the main looper. execute() chooses the target from the template options, the
 * navigation location, the module type and an optional "videoUri" extra. It reads and writes the
 * Session singleton's current story and module along the way.
 */
package com.evrorex.ui.framework;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import com.evrorex.service.config.transfer.ContentPackage;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.PackageConfig;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLDetailViewType;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ConfigHelper;

public class RequestProcessor {
	
	public static final String ROUTE_MAP="map";
	public static final String ROUTE_MAP_DETAILS="mapdetails";
	/**
	 * Compared case-insensitively with the module's route id in execute to open the notepad
	 * activity.
	 */
	private static final String ROUTE_NOTEPAD = "notepad";
	
	/**
	 * Static, so one slot is shared by all callers; a new package-loading request interrupts the
	 * previous thread before replacing it.
	 */
	private static Thread requestThread;
    /**
     * Runs the request directly when there is no package config or the module needs no packages.
     * Otherwise it starts a background thread that loads each required package behind a progress
     * dialog, then runs it.
     */
    public static void request(final Context context, final RequestInfo requestInfo){
        final PackageConfig packageConfig=ConfigHelper.getPackageConfig(false);
        // A null requestInfo also goes straight to execute, which then does nothing.
        if(packageConfig == null || requestInfo == null || requestInfo.getModule()==null
                || requestInfo.getModule().getRequiredPackages()==null || requestInfo.getModule().getRequiredPackages().size()==0){
            execute(context,requestInfo);
        }
        else{
            if(requestThread!=null){
                requestThread.interrupt();
            }
            requestThread=new Thread(new Runnable() {
                // Built on the calling thread when this Runnable is created, because
                // ProgressDialog needs the context; it is only shown and dismissed through
                // main-looper posts.
                private ProgressDialog progressDialog= new ProgressDialog(context);
                @Override
                public void run() {
                    progressDialog.setTitle(ConfigHelper.localize("working_prompt_message"));
                    progressDialog.setMessage(ConfigHelper.localize("loading_message"));
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    if(progressDialog.getWindow()!=null)
                        progressDialog.getWindow().setGravity(Gravity.CENTER);
                    // Dialogs must be touched on the UI thread, so show is posted rather than
                    // called from this worker.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();
                        }
                    });
                    // Indexes every configured package by name; a required name with no matching
                    // package is skipped below rather than failing.
                    final CompactMap<String,ContentPackage> packages=new CompactMap<String, ContentPackage>();
                    for(ContentPackage pack : packageConfig.getPackages())
                        packages.put(pack.getName(), pack);
                    // Packages load synchronously on this worker, in the order getRequiredPackages
                    // returns them.
                    for(String packageName : requestInfo.getModule().getRequiredPackages())
                        if(packages.containsKey(packageName))
                            ConfigHelper.loadConfigPackage(packages,packageName,false,null);
                    // Both posts go to the same main looper, so this dismiss always runs after the
                    // earlier show; the module is then shown with its packages in place.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            execute(context, requestInfo);
                        }
                    });
                }
            });
            requestThread.start();
        }
    }
	public static void execute(final Context context, RequestInfo requestInfo){
		if(requestInfo != null) {
			// Stays null unless the extra is a non-blank string; that null test steers several
			// branches below.
			String videoUri=null;
			if(requestInfo.getExtras().containsKey("videoUri") && 
					requestInfo.getExtras().get("videoUri")!=null && ((String)requestInfo.getExtras().get("videoUri")).trim().length()>0){
				videoUri=""+((String)requestInfo.getExtras().get("videoUri"));
			}
			Intent intent = IntentFactory.getDefaultIntent();
			// Zero means no flags were requested, so the default intent keeps its own.
			if(requestInfo.getFlags() != 0) {
				intent.setFlags(requestInfo.getFlags());
			}
            if(requestInfo.getModule() != null) {
                Session session=Session.getInstance();
                FeedStoryModel story = session.getCurrentStory();
                // May be null when the module's template id has no entry; each use below checks
                // for that.
                SLTemplateModel templateModel = session.getConfig().getTemplates().get(requestInfo.getModule().getTemplateId());
                // Applies whatever the navigation location is; the story's "action" value goes to
                // the handler and routing stops here.
                if(templateModel != null && templateModel.getOptions().getDetailType() == SLDetailViewType.actionhtml
                        && story != null && story.getData().containsKey("action")){
                    ActionHandler.getInstance().handleAction(ABApplication.getMainActivity(), requestInfo.getModule(), (String) story.getData().get("action"));
                    return;
                }
                if(templateModel != null && SLNavigationLocation.detail.equals(requestInfo.getNavLocation()) && story!=null && videoUri==null && templateModel.getOptions() !=null
                        && SLDetailViewType.action.equals(templateModel.getOptions().getDetailType())){
                    String listAction = templateModel.getOptions().getListAction();
                    listAction = TemplateParser.getInstance().parse(listAction, story.getData());
                    if(listAction != null && listAction.trim().length() >0 && listAction.contains("evrorex://pushModule")){
                        listAction = listAction.replace("evrorex://pushModule/", "");
                        Module module = session.getModuleByRouteId(listAction);
                        if(module != null){
                            // The unknown location makes isDetailView false for the replacement
                            // request, so it follows the non-detail paths below.
                            requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
                        }
                    }
                    else if(listAction != null){
                        ActionHandler.getInstance().handleAction((BaseActivity)context, session.getCurrentModule(), listAction);
                        return;
                    }
                }
                else if (ROUTE_NOTEPAD.equalsIgnoreCase(requestInfo.getModule().getRouteId())) {
					intent = IntentFactory.getNotepadActivity();
					Session.getInstance().setCurrentModule(requestInfo.getModule());
					intent.putExtra("requestInfo", requestInfo);
					context.startActivity(intent);
					return;
				}
			}
            SLModuleType slModuleType = ConvertHelper.getModuleType(requestInfo.getModule());
            // Any video URI turns the detail path off.
            boolean detailView=isDetailView(requestInfo, slModuleType) && videoUri==null;
			if(detailView){
				requestInfo.setForceRefresh(true);
				ModuleBuilder.build((BaseActivity)context, requestInfo, null);
			}
			else if(SLModuleType.tiledimage.equals(slModuleType)) {
				Intent mapIntent = IntentFactory.getMapActivity();
				// The map gets a fresh RequestInfo for the same module at the detail location, not
				// the incoming object.
				mapIntent.putExtra("requestInfo", new RequestInfo(requestInfo.getModule(), SLNavigationLocation.detail));
				context.startActivity(mapIntent);
			}
			else if(videoUri==null){
				requestInfo.setForceRefresh(true);
				ModuleBuilder.build((BaseActivity)context, requestInfo, null);
			}
			else {
				// The literal text "null", compared without case, is reported as unplayable
				// instead of being launched.
				if("null".equalsIgnoreCase(videoUri)){
				    final AlertDialog ad = new AlertDialog.Builder(context).create(); 
				    ad.setCancelable(true);
				    ad.setMessage("This video cannot be played.");
				    ad.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();                      
				        }
				    });
				    ad.show();					
				}
				else if(!ConvertHelper.isEmpty(videoUri)) {
					// A playable URI forces the genericaction module type. Other contexts get the
					// intent; the main activity builds the module itself on its UI thread.
					requestInfo.setOverrideModuleType(SLModuleType.genericaction);
					intent.putExtra("requestInfo", requestInfo);
					
					if(context!=ABApplication.getMainActivity()){
						context.startActivity(intent);
					}
					else{
						// requestInfo may have been reassigned above, so a final copy is needed
						// for the anonymous Runnable.
						final RequestInfo finalRequestInfo=requestInfo;
						BaseActivity baseActivity=ABApplication.getMainActivity();
						if(baseActivity!=null){
							baseActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ModuleBuilder.build((BaseActivity)context, finalRequestInfo, null);
								}
							});
						}
					}
				}
				else {
					// Reached when ConvertHelper.isEmpty rejects the URI; the intent is sent
					// without the module type override.
					intent.putExtra("requestInfo", requestInfo);
					context.startActivity(intent);
				}
			}
		}
	}
	/**
	 * requestInfo must be non-null and context must be a BaseActivity, since both are used without
	 * checks.
	 */
	public static void refresh(Context context, RequestInfo requestInfo){
		requestInfo.setForceRefresh(true);
		ModuleBuilder.build((BaseActivity)context, requestInfo, null);
	}
	/**
	 * True only when the navigation location is detail and the type is one of the seven listed;
	 * getNavLocation must not return null because equals is called on it.
	 */
	private static boolean isDetailView(RequestInfo requestInfo, SLModuleType slModuleType){
	    boolean isDetailView=false;
	    if (requestInfo.getNavLocation().equals(SLNavigationLocation.detail)) {
            if(slModuleType == SLModuleType.genericfeed
                    || slModuleType == SLModuleType.feedsearch || slModuleType == SLModuleType.bookmarks || slModuleType == SLModuleType.notes
                    || slModuleType == SLModuleType.webpage || slModuleType == SLModuleType.pdfviewer || slModuleType == SLModuleType.earthmap){
                isDetailView=true;
            }
        }
        if(slModuleType == SLModuleType.formviewer){
            // form viewers are never shown as detail views
            isDetailView=false;
        }
	    return isDetailView;
	}
}
