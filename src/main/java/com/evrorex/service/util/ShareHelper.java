/*
 * Builds and launches Android share intents for the session's current story, then logs each share
 * to analytics. launchIntent chooses the subject and body from the story, its template or the open
 * notepad. It attaches a locally stored file for the story's URL when one exists and picks the
 * MIME type from a fixed extension table. The static lastFeedStoryModel is set on each launch, so
 * that intentCompleted and intentCancelled can later log their outcome against that same story.
 * The path helpers share one naming rule, "temp_" plus the MD5 of the URL plus the extension, in
 * IOHelper's internal directory, so a file saved under getDownloadedPath is the one
 * getFileProviderPath finds.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.NotepadActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;

import java.io.File;

/**
 * Each instance is bound to one activity and one module, while the story to share is read from
 * Session when a share starts, so one helper can share whatever story is current at the time.
 */
public class ShareHelper {

	/**
	 * Starts the chooser and receives its result. If it is a NotepadActivity, the note text
	 * replaces the template-built body.
	 */
	private BaseActivity baseActivity;
	/**
	 * Supplies the fallback template id, used only when BookmarkHelper finds no template for the
	 * story.
	 */
	private Module module;
	/**
	 * Static, so it is shared by all instances: each launch overwrites it, and the completion and
	 * cancel callbacks report the most recently launched story, whichever helper started it.
	 */
	private static FeedStoryModel lastFeedStoryModel;
	
	/**
	 * Stores both references as given; nothing is read from Session until a share is started.
	 */
	public ShareHelper(BaseActivity baseActivity, Module module) {
		this.baseActivity = baseActivity;
		this.module = module;
	}
	
	/**
	 * Passes a request code other than -1, so the chooser is started for a result, and the
	 * activity is called back under that code once the share flow returns.
	 */
	public void doShare() {
		launchIntent(Intent.ACTION_SEND, ConfigHelper.localize("share_using_message"), 102);
	}
	
	/**
	 * shareStyle is the intent action, message is the chooser title, and intentRequestCode selects
	 * between startActivity (-1) and startActivityForResult (any other value).
	 */
	private void launchIntent(final String shareStyle, final String message, final int intentRequestCode) {
		Log.d(getClass().getName(), "Launching intent ");
		String shareBody = "";
		String shareSubject = "";
		// The current story must be non-null, since its feed id, data, URL and content type are
		// all read below.
		FeedStoryModel story = Session.getInstance().getCurrentStory();
		// The feed is looked up by the story's feed id and is only passed on to TemplateParser, so
		// a missing feed reaches the parser unchanged.
		SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(story.getFeedId());
		
		// The default subject, kept unless a template supplies a non-blank shareAndroidSubject.
		shareSubject = story.getSearchField1();
		// A notepad shares its own text and skips template parsing entirely; the subject stays the
		// story's search field.
		if(baseActivity instanceof NotepadActivity) {
			((NotepadActivity) baseActivity).saveNote();
			// saveNote runs before getNote, so the body is read after the note has been saved.
			shareBody = ((NotepadActivity)baseActivity).getNote();			
		}
		else {
			// A template tied to the story wins; the module's template is only the fallback. If
			// both are null, the body stays "" and only the subject is filled.
			SLTemplateModel template = BookmarkHelper.getStoryTemplate(story);
			
			if (template == null)
				template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
			
			// Body precedence, lowest to highest: empty string, the cleaned detail HTML, then a
			// non-blank shareAndroidBody. For example, with a detail HTML and a shareAndroidBody
			// of "Read {title}", the parsed shareAndroidBody is shared and the detail result is
			// discarded.
			if(template != null) {
				String html = template.getOptions().getDetailHtml();
				// The detail HTML is parsed against the story's data and then passed through
				// HtmlHelper.cleanup, which turns it into shareable text.
				shareBody = HtmlHelper.cleanup( TemplateParser.getInstance().parse(feed, template, html, story.getData()));				
				// A subject template that is null, empty or only whitespace is ignored; otherwise
				// its trimmed text is parsed against the story data.
				if(template.getOptions().getShareAndroidSubject() != null && template.getOptions().getShareAndroidSubject().trim().length() > 0) {
					shareSubject = TemplateParser.getInstance().parse(feed, template, template.getOptions().getShareAndroidSubject().trim(), story.getData());
				}
				if(template.getOptions().getShareAndroidBody() != null && template.getOptions().getShareAndroidBody().trim().length() > 0) {
					// This replaces the cleaned detail body and is not passed through
					// HtmlHelper.cleanup, so the template must already produce the final text.
					shareBody = TemplateParser.getInstance().parse(feed, template, template.getOptions().getShareAndroidBody().trim(), story.getData());
				}
			}
		}
				
		// Subject and text are always added as extras, even when a file is attached below.
		Intent shareIntent = new Intent(shareStyle);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		
		// Only looks for a file already on disk; nothing is downloaded here. A story with content
		// type "pdf" and URL u is found as temp_<md5(u)>.pdf, and null comes back when that file
		// does not exist.
		Uri filePathURI = getFileProviderPath(baseActivity, story.getDetailWebUrl(), "." + story.getContentType());
		
		// With a file present, the intent carries both the text extras and the stream.
		if(filePathURI != null) {			
			// The resolver's type is only logged; the type actually set comes from the extension
			// table.
			String mimeType = baseActivity.getContentResolver().getType(filePathURI);
			shareIntent.putExtra(Intent.EXTRA_STREAM, filePathURI);
			Log.d(getClass().getName()," MIME TYPE: "+mimeType);		
			
			// The type comes from the content type as given, so "pdf" gives application/pdf but
			// "PDF" falls to application/octet-stream, because the table is matched exactly.
			shareIntent.setType(getMimeShareType("." + story.getContentType()));
		}
		else {
			// Without a file the share is plain text only.
			shareIntent.setType("text/plain");
		}
		
		// -1 means no result is wanted, so the completion and cancel callbacks do not apply to
		// that launch.
		if (intentRequestCode == -1)
			baseActivity.startActivity(Intent.createChooser(shareIntent, message));
		else
			baseActivity.startActivityForResult(Intent.createChooser(shareIntent, message), intentRequestCode);
		
		// Stored after the chooser is started; the result arrives later on the activity, so the
		// callbacks still see this story.
		lastFeedStoryModel = story;
		// Logged when the chooser opens, whatever the user then picks; the outcome is logged
		// separately by intentCompleted or intentCancelled.
		AnalyticsHelper.logEvent(baseActivity, "Share", "Initiated", getAnalyticsId(story));
	}
	
	/**
	 * Requires a prior launchIntent in this process: while lastFeedStoryModel is still null,
	 * getAnalyticsId dereferences null and throws NullPointerException.
	 */
	public static void intentCompleted(BaseActivity baseActivity) {
		AnalyticsHelper.logEvent(baseActivity, "Share", "Completed", getAnalyticsId(lastFeedStoryModel));
	}
	
	/**
	 * Same precondition as intentCompleted: lastFeedStoryModel must already be set by a launch.
	 */
	public static void intentCancelled(BaseActivity baseActivity) {
		AnalyticsHelper.logEvent(baseActivity, "Share", "Cancelled", getAnalyticsId(lastFeedStoryModel));
	}
	
	/**
	 * Joins identifier and title with no separator, skipping whichever is empty. Identifier "42"
	 * with title "News" gives "42News"; an empty identifier with title "News" gives "News"; both
	 * empty give "". The story itself must be non-null.
	 */
	private static String getAnalyticsId(FeedStoryModel story) {
		String analyticsId = "";
		if(!ConvertHelper.isEmpty(story.getIdentifier())) {
			analyticsId = story.getIdentifier();
		}
		if(!ConvertHelper.isEmpty(story.getTitle())) {
			// Both branches produce the same string, because analyticsId is "" when this test
			// fails, and "" plus the title is just the title.
			if(!ConvertHelper.isEmpty(analyticsId)) {
				analyticsId += story.getTitle();
			}
			else {
				analyticsId = story.getTitle();
			}
		}
		return analyticsId;
	}
	
	/**
	 * The baseActivity parameter shadows the field, so the task runs against the activity passed
	 * in. The enclosure's title is passed for two separate task arguments.
	 */
	public void doShareAttachment(BaseActivity baseActivity, FeedStoryModel enclosure, String extension) {		
		Log.d(getClass().getName(), " Sharing attachment via shareFileAsyncTask");
		// A null enclosure, or a URL that is null, empty or whitespace only, starts nothing and
		// fails silently; the URL is trimmed before use.
		if(enclosure != null && enclosure.getDetailWebUrl() != null && enclosure.getDetailWebUrl().trim().length() > 0) {
			// The download and share happen in the async task, off the calling thread; this method
			// returns as soon as the task is queued.
			new ShareFileAsyncTask(baseActivity, enclosure.getDetailWebUrl().trim(), extension, enclosure.getTitle(), enclosure.getTitle()).execute();
		}
	}

	@Nullable
	public static Uri getFileProviderPath(Context context, String path, String extension) {		
		final String tempFileUrl = path;
		final String localFileName = "temp_" + IOHelper.md5(tempFileUrl);
		// Delegates with the derived name; the extension must include its leading dot, because it
		// is appended to the name as is.
		return ShareHelper.getFileProviderPath(context, path, extension, localFileName);
	}
	
	@Nullable
	private static Uri getFileProviderPath(Context context, String path, String extension, String localFileName) {		
		// The directory is created if missing; the mkdirs result is ignored, and an existing
		// directory is left untouched.
		final String internalDirectory = IOHelper.getInternalDirectory();
		File tempDir = new File(internalDirectory );
		tempDir.mkdirs();
		//build the temporary filename that will be used to save the stream to the phone
		File tempFile = new File(tempDir, localFileName+extension);

		// The authority is "com.evrorex.fileprovider-" plus the app code. It must match the
		// provider declared for this app, or FileProvider.getUriForFile throws
		// IllegalArgumentException. It also throws if the file lies outside the provider's
		// configured paths.
		final String appCode = ConfigService.getAppCode();

		// The existence check runs first, so a missing file returns null without calling
		// FileProvider. An empty file still counts as existing and gets a URI.
		return !tempFile.exists() ? null : FileProvider.getUriForFile(context, "com.evrorex.fileprovider-" + appCode, tempFile);
	}
	
	@Nullable
	public static Uri getFileProviderPath(Context context, File file) {
		// Same authority as the path-based variant, so both return URIs from the same provider.
		// Unlike that variant, it takes a File the caller has already located.
		final String appCode = ConfigService.getAppCode();

		// Returns null for a missing file; otherwise FileProvider builds the content URI, and the
		// receiving app reads through it instead of from the raw path.
		return !file.exists() ? null : FileProvider.getUriForFile(context, "com.evrorex.fileprovider-" + appCode, file);
	}
	
	/**
	 * Uses the same "temp_" plus MD5 naming as getFileProviderPath, so a file written to the
	 * returned path is the one that getFileProviderPath later finds.
	 */
	public static String getDownloadedPath(Context context, String path, String extension) {		
		final String tempFileUrl = path;
		final String localFileName = "temp_" + IOHelper.md5(tempFileUrl);
		// The context argument is passed along but not used by the path calculation.
		return ShareHelper.getDownloadedPath(context, path, extension, localFileName);
	}
	
	/**
	 * Computes the path only: the file is neither created nor checked, but the directory may be
	 * created as a side effect.
	 */
	private static String getDownloadedPath(Context context, String path, String extension, String localFileName) {		
		final String internalDirectory = IOHelper.getInternalDirectory();
		File tempDir = new File(internalDirectory );
		tempDir.mkdirs();
		//build the temporary filename that will be used to save the stream to the phone
		File tempFile = new File(tempDir, localFileName+extension);
		
		// An absolute path, so callers can open the file without the working directory mattering.
		return tempFile.getAbsolutePath();
	}
	
	/**
	 * Determine if a file exists, is not empty and was modified within the last hour.
	 */
	public static boolean fileExistsAndCurrent(String path) {
		// The path is used as given; a relative path resolves against the process working
		// directory.
		File tempFile = new File(path);
		
		// a missing or zero length file is not current
		if(!tempFile.exists() || tempFile.length() == 0) {
			return false;
		}
		else if(Math.abs(System.currentTimeMillis() - tempFile.lastModified()) > 1000 * 60 * 60) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * The key must include the leading dot and match the case of a case label exactly, because a
	 * String switch compares with equals. A null argument throws NullPointerException when the
	 * switch is reached.
	 */
	public static String getMimeShareType(String mimeTypeLowerExtension) {
		// Any unlisted extension, including "" and a key without its dot such as "pdf", returns
		// this generic binary type.
		String shareType = "application/octet-stream";
		switch(mimeTypeLowerExtension) {
									// Each case only assigns and breaks, so the first and only
									// match decides the result; none falls through into the next
									// case.
									case ".323": shareType = "text/h323"; break;
									case ".3g2": shareType = "video/3gpp2"; break;
									case ".3gp": shareType = "video/3gpp"; break;
									case ".3gp2": shareType = "video/3gpp2"; break;
									case ".3gpp": shareType = "video/3gpp"; break;
									case ".7z": shareType = "application/x-7z-compressed"; break;
									case ".aa": shareType = "audio/audible"; break;
									// Matches only the upper-case spelling; ".aac" finds no case
									// and returns application/octet-stream.
									case ".AAC": shareType = "audio/aac"; break;
									case ".aaf": shareType = "application/octet-stream"; break;
									case ".aax": shareType = "audio/vnd.audible.aax"; break;
									case ".ac3": shareType = "audio/ac3"; break;
									case ".aca": shareType = "application/octet-stream"; break;
									case ".accda": shareType = "application/msaccess.addin"; break;
									case ".accdb": shareType = "application/msaccess"; break;
									case ".accdc": shareType = "application/msaccess.cab"; break;
									case ".accde": shareType = "application/msaccess"; break;
									case ".accdr": shareType = "application/msaccess.runtime"; break;
									case ".accdt": shareType = "application/msaccess"; break;
									case ".accdw": shareType = "application/msaccess.webapplication"; break;
									case ".accft": shareType = "application/msaccess.ftemplate"; break;
									case ".acx": shareType = "application/internet-property-stream"; break;
									// Mixed-case key: only ".AddIn" matches, and ".addin" gets the
									// default.
									case ".AddIn": shareType = "text/xml"; break;
									case ".ade": shareType = "application/msaccess"; break;
									case ".adobebridge": shareType = "application/x-bridge-url"; break;
									case ".adp": shareType = "application/msaccess"; break;
									// Upper-case key: ".adt" in lower case gets the default type.
									case ".ADT": shareType = "audio/vnd.dlna.adts"; break;
									case ".ADTS": shareType = "audio/aac"; break;
									case ".afm": shareType = "application/octet-stream"; break;
									case ".ai": shareType = "application/postscript"; break;
									case ".aif": shareType = "audio/x-aiff"; break;
									case ".aifc": shareType = "audio/aiff"; break;
									case ".aiff": shareType = "audio/aiff"; break;
									case ".air": shareType = "application/vnd.adobe.air-application-installer-package+zip"; break;
									case ".amc": shareType = "application/x-mpeg"; break;
									case ".application": shareType = "application/x-ms-application"; break;
									case ".art": shareType = "image/x-jg"; break;
									case ".asa": shareType = "application/xml"; break;
									case ".asax": shareType = "application/xml"; break;
									case ".ascx": shareType = "application/xml"; break;
									case ".asd": shareType = "application/octet-stream"; break;
									case ".asf": shareType = "video/x-ms-asf"; break;
									case ".ashx": shareType = "application/xml"; break;
									case ".asi": shareType = "application/octet-stream"; break;
									case ".asm": shareType = "text/plain"; break;
									case ".asmx": shareType = "application/xml"; break;
									case ".aspx": shareType = "application/xml"; break;
									case ".asr": shareType = "video/x-ms-asf"; break;
									case ".asx": shareType = "video/x-ms-asf"; break;
									case ".atom": shareType = "application/atom+xml"; break;
									case ".au": shareType = "audio/basic"; break;
									case ".avi": shareType = "video/x-msvideo"; break;
									case ".axs": shareType = "application/olescript"; break;
									case ".bas": shareType = "text/plain"; break;
									case ".bcpio": shareType = "application/x-bcpio"; break;
									case ".bin": shareType = "application/octet-stream"; break;
									case ".bmp": shareType = "image/bmp"; break;
									case ".c": shareType = "text/plain"; break;
									case ".cab": shareType = "application/octet-stream"; break;
									case ".caf": shareType = "audio/x-caf"; break;
									case ".calx": shareType = "application/vnd.ms-office.calx"; break;
									case ".cat": shareType = "application/vnd.ms-pki.seccat"; break;
									case ".cc": shareType = "text/plain"; break;
									case ".cd": shareType = "text/plain"; break;
									case ".cdda": shareType = "audio/aiff"; break;
									case ".cdf": shareType = "application/x-cdf"; break;
									case ".cer": shareType = "application/x-x509-ca-cert"; break;
									case ".chm": shareType = "application/octet-stream"; break;
									case ".class": shareType = "application/x-java-applet"; break;
									case ".clp": shareType = "application/x-msclip"; break;
									case ".cmx": shareType = "image/x-cmx"; break;
									case ".cnf": shareType = "text/plain"; break;
									case ".cod": shareType = "image/cis-cod"; break;
									case ".config": shareType = "application/xml"; break;
									case ".contact": shareType = "text/x-ms-contact"; break;
									case ".coverage": shareType = "application/xml"; break;
									case ".cpio": shareType = "application/x-cpio"; break;
									case ".cpp": shareType = "text/plain"; break;
									case ".crd": shareType = "application/x-mscardfile"; break;
									case ".crl": shareType = "application/pkix-crl"; break;
									case ".crt": shareType = "application/x-x509-ca-cert"; break;
									case ".cs": shareType = "text/plain"; break;
									case ".csdproj": shareType = "text/plain"; break;
									case ".csh": shareType = "application/x-csh"; break;
									case ".csproj": shareType = "text/plain"; break;
									case ".css": shareType = "text/css"; break;
									// Several extensions map to the same generic binary type as
									// the default, so an explicit case and a missing one give the
									// same answer.
									case ".csv": shareType = "application/octet-stream"; break;
									case ".cur": shareType = "application/octet-stream"; break;
									case ".cxx": shareType = "text/plain"; break;
									case ".dat": shareType = "application/octet-stream"; break;
									case ".datasource": shareType = "application/xml"; break;
									case ".dbproj": shareType = "text/plain"; break;
									case ".dcr": shareType = "application/x-director"; break;
									case ".def": shareType = "text/plain"; break;
									case ".deploy": shareType = "application/octet-stream"; break;
									case ".der": shareType = "application/x-x509-ca-cert"; break;
									case ".dgml": shareType = "application/xml"; break;
									case ".dib": shareType = "image/bmp"; break;
									case ".dif": shareType = "video/x-dv"; break;
									case ".dir": shareType = "application/x-director"; break;
									case ".disco": shareType = "text/xml"; break;
									case ".dll": shareType = "application/x-msdownload"; break;
									// A key with two dots matches only if the caller passes the
									// whole compound suffix; launchIntent passes "." + content
									// type, so the content type would have to be "dll.config".
									case ".dll.config": shareType = "text/xml"; break;
									case ".dlm": shareType = "text/dlm"; break;
									case ".doc": shareType = "application/msword"; break;
									case ".docm": shareType = "application/vnd.ms-word.document.macroEnabled.12"; break;
									case ".docx": shareType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; break;
									case ".dot": shareType = "application/msword"; break;
									case ".dotm": shareType = "application/vnd.ms-word.template.macroEnabled.12"; break;
									case ".dotx": shareType = "application/vnd.openxmlformats-officedocument.wordprocessingml.template"; break;
									case ".dsp": shareType = "application/octet-stream"; break;
									case ".dsw": shareType = "text/plain"; break;
									case ".dtd": shareType = "text/xml"; break;
									// Mixed-case key: ".dtsconfig" in lower case does not match.
									case ".dtsConfig": shareType = "text/xml"; break;
									case ".dv": shareType = "video/x-dv"; break;
									case ".dvi": shareType = "application/x-dvi"; break;
									case ".dwf": shareType = "drawing/x-dwf"; break;
									case ".dwp": shareType = "application/octet-stream"; break;
									case ".dxr": shareType = "application/x-director"; break;
									case ".eml": shareType = "message/rfc822"; break;
									case ".emz": shareType = "application/octet-stream"; break;
									case ".eot": shareType = "application/octet-stream"; break;
									case ".eps": shareType = "application/postscript"; break;
									case ".etl": shareType = "application/etl"; break;
									case ".etx": shareType = "text/x-setext"; break;
									case ".evy": shareType = "application/envoy"; break;
									case ".exe": shareType = "application/octet-stream"; break;
									// Another compound key; ".config" alone matches its own case
									// and gives application/xml.
									case ".exe.config": shareType = "text/xml"; break;
									case ".fdf": shareType = "application/vnd.fdf"; break;
									case ".fif": shareType = "application/fractals"; break;
									// The value keeps its capital letter as written; it is
									// returned unchanged and never normalised.
									case ".filters": shareType = "Application/xml"; break;
									case ".fla": shareType = "application/octet-stream"; break;
									case ".flr": shareType = "x-world/x-vrml"; break;
									case ".flv": shareType = "video/x-flv"; break;
									case ".fsscript": shareType = "application/fsharp-script"; break;
									case ".fsx": shareType = "application/fsharp-script"; break;
									case ".generictest": shareType = "application/xml"; break;
									case ".gif": shareType = "image/gif"; break;
									case ".group": shareType = "text/x-ms-group"; break;
									case ".gsm": shareType = "audio/x-gsm"; break;
									case ".gtar": shareType = "application/x-gtar"; break;
									case ".gz": shareType = "application/x-gzip"; break;
									case ".h": shareType = "text/plain"; break;
									case ".hdf": shareType = "application/x-hdf"; break;
									case ".hdml": shareType = "text/x-hdml"; break;
									case ".hhc": shareType = "application/x-oleobject"; break;
									case ".hhk": shareType = "application/octet-stream"; break;
									case ".hhp": shareType = "application/octet-stream"; break;
									case ".hlp": shareType = "application/winhlp"; break;
									case ".hpp": shareType = "text/plain"; break;
									case ".hqx": shareType = "application/mac-binhex40"; break;
									case ".hta": shareType = "application/hta"; break;
									case ".htc": shareType = "text/x-component"; break;
									case ".htm": shareType = "text/html"; break;
									case ".html": shareType = "text/html"; break;
									case ".htt": shareType = "text/webviewhtml"; break;
									case ".hxa": shareType = "application/xml"; break;
									case ".hxc": shareType = "application/xml"; break;
									case ".hxd": shareType = "application/octet-stream"; break;
									case ".hxe": shareType = "application/xml"; break;
									case ".hxf": shareType = "application/xml"; break;
									case ".hxh": shareType = "application/octet-stream"; break;
									case ".hxi": shareType = "application/octet-stream"; break;
									case ".hxk": shareType = "application/xml"; break;
									case ".hxq": shareType = "application/octet-stream"; break;
									case ".hxr": shareType = "application/octet-stream"; break;
									case ".hxs": shareType = "application/octet-stream"; break;
									case ".hxt": shareType = "text/html"; break;
									case ".hxv": shareType = "application/xml"; break;
									case ".hxw": shareType = "application/octet-stream"; break;
									case ".hxx": shareType = "text/plain"; break;
									case ".i": shareType = "text/plain"; break;
									case ".ico": shareType = "image/x-icon"; break;
									case ".ics": shareType = "application/octet-stream"; break;
									case ".idl": shareType = "text/plain"; break;
									case ".ief": shareType = "image/ief"; break;
									case ".iii": shareType = "application/x-iphone"; break;
									case ".inc": shareType = "text/plain"; break;
									case ".inf": shareType = "application/octet-stream"; break;
									case ".inl": shareType = "text/plain"; break;
									case ".ins": shareType = "application/x-internet-signup"; break;
									case ".ipa": shareType = "application/x-itunes-ipa"; break;
									case ".ipg": shareType = "application/x-itunes-ipg"; break;
									case ".ipproj": shareType = "text/plain"; break;
									case ".ipsw": shareType = "application/x-itunes-ipsw"; break;
									case ".iqy": shareType = "text/x-ms-iqy"; break;
									case ".isp": shareType = "application/x-internet-signup"; break;
									case ".ite": shareType = "application/x-itunes-ite"; break;
									case ".itlp": shareType = "application/x-itunes-itlp"; break;
									case ".itms": shareType = "application/x-itunes-itms"; break;
									case ".itpc": shareType = "application/x-itunes-itpc"; break;
									// Upper-case key: ".ivf" gets the default.
									case ".IVF": shareType = "video/x-ivf"; break;
									case ".jar": shareType = "application/java-archive"; break;
									case ".java": shareType = "application/octet-stream"; break;
									case ".jck": shareType = "application/liquidmotion"; break;
									case ".jcz": shareType = "application/liquidmotion"; break;
									case ".jfif": shareType = "image/pjpeg"; break;
									case ".jnlp": shareType = "application/x-java-jnlp-file"; break;
									case ".jpb": shareType = "application/octet-stream"; break;
									case ".jpe": shareType = "image/jpeg"; break;
									case ".jpeg": shareType = "image/jpeg"; break;
									// Three keys, ".jpe", ".jpeg" and ".jpg", give the same
									// image/jpeg type.
									case ".jpg": shareType = "image/jpeg"; break;
									case ".js": shareType = "application/x-javascript"; break;
									// JSON is shared as text/plain under this table.
									case ".json": shareType = "text/plain"; break;
									case ".jsx": shareType = "text/jscript"; break;
									case ".jsxbin": shareType = "text/plain"; break;
									case ".latex": shareType = "application/x-latex"; break;
									case ".library-ms": shareType = "application/windows-library+xml"; break;
									case ".lit": shareType = "application/x-ms-reader"; break;
									case ".loadtest": shareType = "application/xml"; break;
									case ".lpk": shareType = "application/octet-stream"; break;
									case ".lsf": shareType = "video/x-la-asf"; break;
									case ".lst": shareType = "text/plain"; break;
									case ".lsx": shareType = "video/x-la-asf"; break;
									case ".lzh": shareType = "application/octet-stream"; break;
									case ".m13": shareType = "application/x-msmediaview"; break;
									case ".m14": shareType = "application/x-msmediaview"; break;
									case ".m1v": shareType = "video/mpeg"; break;
									case ".m2t": shareType = "video/vnd.dlna.mpeg-tts"; break;
									case ".m2ts": shareType = "video/vnd.dlna.mpeg-tts"; break;
									case ".m2v": shareType = "video/mpeg"; break;
									case ".m3u": shareType = "audio/x-mpegurl"; break;
									case ".m3u8": shareType = "audio/x-mpegurl"; break;
									case ".m4a": shareType = "audio/m4a"; break;
									case ".m4b": shareType = "audio/m4b"; break;
									case ".m4p": shareType = "audio/m4p"; break;
									case ".m4r": shareType = "audio/x-m4r"; break;
									case ".m4v": shareType = "video/x-m4v"; break;
									case ".mac": shareType = "image/x-macpaint"; break;
									case ".mak": shareType = "text/plain"; break;
									case ".man": shareType = "application/x-troff-man"; break;
									case ".manifest": shareType = "application/x-ms-manifest"; break;
									case ".map": shareType = "text/plain"; break;
									case ".master": shareType = "application/xml"; break;
									case ".mda": shareType = "application/msaccess"; break;
									case ".mdb": shareType = "application/x-msaccess"; break;
									case ".mde": shareType = "application/msaccess"; break;
									case ".mdp": shareType = "application/octet-stream"; break;
									case ".me": shareType = "application/x-troff-me"; break;
									case ".mfp": shareType = "application/x-shockwave-flash"; break;
									case ".mht": shareType = "message/rfc822"; break;
									case ".mhtml": shareType = "message/rfc822"; break;
									case ".mid": shareType = "audio/mid"; break;
									case ".midi": shareType = "audio/mid"; break;
									case ".mix": shareType = "application/octet-stream"; break;
									case ".mk": shareType = "text/plain"; break;
									case ".mmf": shareType = "application/x-smaf"; break;
									case ".mno": shareType = "text/xml"; break;
									case ".mny": shareType = "application/x-msmoney"; break;
									case ".mod": shareType = "video/mpeg"; break;
									case ".mov": shareType = "video/quicktime"; break;
									case ".movie": shareType = "video/x-sgi-movie"; break;
									case ".mp2": shareType = "video/mpeg"; break;
									case ".mp2v": shareType = "video/mpeg"; break;
									case ".mp3": shareType = "audio/mpeg"; break;
									case ".mp4": shareType = "video/mp4"; break;
									case ".mp4v": shareType = "video/mp4"; break;
									case ".mpa": shareType = "video/mpeg"; break;
									case ".mpe": shareType = "video/mpeg"; break;
									case ".mpeg": shareType = "video/mpeg"; break;
									case ".mpf": shareType = "application/vnd.ms-mediapackage"; break;
									case ".mpg": shareType = "video/mpeg"; break;
									case ".mpp": shareType = "application/vnd.ms-project"; break;
									case ".mpv2": shareType = "video/mpeg"; break;
									case ".mqv": shareType = "video/quicktime"; break;
									case ".ms": shareType = "application/x-troff-ms"; break;
									case ".msi": shareType = "application/octet-stream"; break;
									case ".mso": shareType = "application/octet-stream"; break;
									case ".mts": shareType = "video/vnd.dlna.mpeg-tts"; break;
									case ".mtx": shareType = "application/xml"; break;
									case ".mvb": shareType = "application/x-msmediaview"; break;
									case ".mvc": shareType = "application/x-miva-compiled"; break;
									case ".mxp": shareType = "application/x-mmxp"; break;
									case ".nc": shareType = "application/x-netcdf"; break;
									case ".nsc": shareType = "video/x-ms-asf"; break;
									case ".nws": shareType = "message/rfc822"; break;
									case ".ocx": shareType = "application/octet-stream"; break;
									case ".oda": shareType = "application/oda"; break;
									case ".odc": shareType = "text/x-ms-odc"; break;
									case ".odh": shareType = "text/plain"; break;
									case ".odl": shareType = "text/plain"; break;
									case ".odp": shareType = "application/vnd.oasis.opendocument.presentation"; break;
									case ".ods": shareType = "application/oleobject"; break;
									case ".odt": shareType = "application/vnd.oasis.opendocument.text"; break;
									case ".one": shareType = "application/onenote"; break;
									case ".onea": shareType = "application/onenote"; break;
									case ".onepkg": shareType = "application/onenote"; break;
									case ".onetmp": shareType = "application/onenote"; break;
									case ".onetoc": shareType = "application/onenote"; break;
									case ".onetoc2": shareType = "application/onenote"; break;
									case ".orderedtest": shareType = "application/xml"; break;
									case ".osdx": shareType = "application/opensearchdescription+xml"; break;
									case ".p10": shareType = "application/pkcs10"; break;
									case ".p12": shareType = "application/x-pkcs12"; break;
									case ".p7b": shareType = "application/x-pkcs7-certificates"; break;
									case ".p7c": shareType = "application/pkcs7-mime"; break;
									case ".p7m": shareType = "application/pkcs7-mime"; break;
									case ".p7r": shareType = "application/x-pkcs7-certreqresp"; break;
									case ".p7s": shareType = "application/pkcs7-signature"; break;
									case ".pbm": shareType = "image/x-portable-bitmap"; break;
									case ".pcast": shareType = "application/x-podcast"; break;
									case ".pct": shareType = "image/pict"; break;
									case ".pcx": shareType = "application/octet-stream"; break;
									case ".pcz": shareType = "application/octet-stream"; break;
									// This is what a story with content type "pdf" sets on the
									// share intent in launchIntent.
									case ".pdf": shareType = "application/pdf"; break;
									case ".pfb": shareType = "application/octet-stream"; break;
									case ".pfm": shareType = "application/octet-stream"; break;
									case ".pfx": shareType = "application/x-pkcs12"; break;
									case ".pgm": shareType = "image/x-portable-graymap"; break;
									case ".pic": shareType = "image/pict"; break;
									case ".pict": shareType = "image/pict"; break;
									case ".pkgdef": shareType = "text/plain"; break;
									case ".pkgundef": shareType = "text/plain"; break;
									case ".pko": shareType = "application/vnd.ms-pki.pko"; break;
									case ".pls": shareType = "audio/scpls"; break;
									case ".pma": shareType = "application/x-perfmon"; break;
									case ".pmc": shareType = "application/x-perfmon"; break;
									case ".pml": shareType = "application/x-perfmon"; break;
									case ".pmr": shareType = "application/x-perfmon"; break;
									case ".pmw": shareType = "application/x-perfmon"; break;
									case ".png": shareType = "image/png"; break;
									case ".pnm": shareType = "image/x-portable-anymap"; break;
									case ".pnt": shareType = "image/x-macpaint"; break;
									case ".pntg": shareType = "image/x-macpaint"; break;
									case ".pnz": shareType = "image/png"; break;
									case ".pot": shareType = "application/vnd.ms-powerpoint"; break;
									case ".potm": shareType = "application/vnd.ms-powerpoint.template.macroEnabled.12"; break;
									case ".potx": shareType = "application/vnd.openxmlformats-officedocument.presentationml.template"; break;
									case ".ppa": shareType = "application/vnd.ms-powerpoint"; break;
									case ".ppam": shareType = "application/vnd.ms-powerpoint.addin.macroEnabled.12"; break;
									case ".ppm": shareType = "image/x-portable-pixmap"; break;
									case ".pps": shareType = "application/vnd.ms-powerpoint"; break;
									case ".ppsm": shareType = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12"; break;
									case ".ppsx": shareType = "application/vnd.openxmlformats-officedocument.presentationml.slideshow"; break;
									case ".ppt": shareType = "application/vnd.ms-powerpoint"; break;
									case ".pptm": shareType = "application/vnd.ms-powerpoint.presentation.macroEnabled.12"; break;
									case ".pptx": shareType = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; break;
									case ".prf": shareType = "application/pics-rules"; break;
									case ".prm": shareType = "application/octet-stream"; break;
									case ".prx": shareType = "application/octet-stream"; break;
									case ".ps": shareType = "application/postscript"; break;
									case ".psc1": shareType = "application/PowerShell"; break;
									case ".psd": shareType = "application/octet-stream"; break;
									case ".psess": shareType = "application/xml"; break;
									case ".psm": shareType = "application/octet-stream"; break;
									case ".psp": shareType = "application/octet-stream"; break;
									case ".pub": shareType = "application/x-mspublisher"; break;
									case ".pwz": shareType = "application/vnd.ms-powerpoint"; break;
									case ".qht": shareType = "text/x-html-insertion"; break;
									case ".qhtm": shareType = "text/x-html-insertion"; break;
									case ".qt": shareType = "video/quicktime"; break;
									case ".qti": shareType = "image/x-quicktime"; break;
									case ".qtif": shareType = "image/x-quicktime"; break;
									case ".qtl": shareType = "application/x-quicktimeplayer"; break;
									case ".qxd": shareType = "application/octet-stream"; break;
									case ".ra": shareType = "audio/x-pn-realaudio"; break;
									case ".ram": shareType = "audio/x-pn-realaudio"; break;
									case ".rar": shareType = "application/octet-stream"; break;
									case ".ras": shareType = "image/x-cmu-raster"; break;
									case ".rat": shareType = "application/rat-file"; break;
									case ".rc": shareType = "text/plain"; break;
									case ".rc2": shareType = "text/plain"; break;
									case ".rct": shareType = "text/plain"; break;
									case ".rdlc": shareType = "application/xml"; break;
									case ".resx": shareType = "application/xml"; break;
									case ".rf": shareType = "image/vnd.rn-realflash"; break;
									case ".rgb": shareType = "image/x-rgb"; break;
									case ".rgs": shareType = "text/plain"; break;
									case ".rm": shareType = "application/vnd.rn-realmedia"; break;
									case ".rmi": shareType = "audio/mid"; break;
									case ".rmp": shareType = "application/vnd.rn-rn_music_package"; break;
									case ".roff": shareType = "application/x-troff"; break;
									case ".rpm": shareType = "audio/x-pn-realaudio-plugin"; break;
									case ".rqy": shareType = "text/x-ms-rqy"; break;
									case ".rtf": shareType = "application/rtf"; break;
									case ".rtx": shareType = "text/richtext"; break;
									case ".ruleset": shareType = "application/xml"; break;
									case ".s": shareType = "text/plain"; break;
									case ".safariextz": shareType = "application/x-safari-safariextz"; break;
									case ".scd": shareType = "application/x-msschedule"; break;
									case ".sct": shareType = "text/scriptlet"; break;
									case ".sd2": shareType = "audio/x-sd2"; break;
									case ".sdp": shareType = "application/sdp"; break;
									case ".sea": shareType = "application/octet-stream"; break;
									// Mixed-case key: it matches only with "searchConnector"
									// capitalised exactly as written.
									case ".searchConnector-ms": shareType = "application/windows-search-connector+xml"; break;
									case ".setpay": shareType = "application/set-payment-initiation"; break;
									case ".setreg": shareType = "application/set-registration-initiation"; break;
									case ".settings": shareType = "application/xml"; break;
									case ".sgimb": shareType = "application/x-sgimb"; break;
									case ".sgml": shareType = "text/sgml"; break;
									case ".sh": shareType = "application/x-sh"; break;
									case ".shar": shareType = "application/x-shar"; break;
									case ".shtml": shareType = "text/html"; break;
									case ".sit": shareType = "application/x-stuffit"; break;
									case ".sitemap": shareType = "application/xml"; break;
									case ".skin": shareType = "application/xml"; break;
									case ".sldm": shareType = "application/vnd.ms-powerpoint.slide.macroEnabled.12"; break;
									case ".sldx": shareType = "application/vnd.openxmlformats-officedocument.presentationml.slide"; break;
									case ".slk": shareType = "application/vnd.ms-excel"; break;
									case ".sln": shareType = "text/plain"; break;
									case ".slupkg-ms": shareType = "application/x-ms-license"; break;
									case ".smd": shareType = "audio/x-smd"; break;
									case ".smi": shareType = "application/octet-stream"; break;
									case ".smx": shareType = "audio/x-smd"; break;
									case ".smz": shareType = "audio/x-smd"; break;
									case ".snd": shareType = "audio/basic"; break;
									case ".snippet": shareType = "application/xml"; break;
									case ".snp": shareType = "application/octet-stream"; break;
									case ".sol": shareType = "text/plain"; break;
									case ".sor": shareType = "text/plain"; break;
									case ".spc": shareType = "application/x-pkcs7-certificates"; break;
									case ".spl": shareType = "application/futuresplash"; break;
									case ".src": shareType = "application/x-wais-source"; break;
									case ".srf": shareType = "text/plain"; break;
									// Matches only this exact capitalisation.
									case ".SSISDeploymentManifest": shareType = "text/xml"; break;
									case ".ssm": shareType = "application/streamingmedia"; break;
									case ".sst": shareType = "application/vnd.ms-pki.certstore"; break;
									case ".stl": shareType = "application/vnd.ms-pki.stl"; break;
									case ".sv4cpio": shareType = "application/x-sv4cpio"; break;
									case ".sv4crc": shareType = "application/x-sv4crc"; break;
									case ".svc": shareType = "application/xml"; break;
									case ".swf": shareType = "application/x-shockwave-flash"; break;
									case ".t": shareType = "application/x-troff"; break;
									case ".tar": shareType = "application/x-tar"; break;
									case ".tcl": shareType = "application/x-tcl"; break;
									case ".testrunconfig": shareType = "application/xml"; break;
									case ".testsettings": shareType = "application/xml"; break;
									case ".tex": shareType = "application/x-tex"; break;
									case ".texi": shareType = "application/x-texinfo"; break;
									case ".texinfo": shareType = "application/x-texinfo"; break;
									case ".tgz": shareType = "application/x-compressed"; break;
									case ".thmx": shareType = "application/vnd.ms-officetheme"; break;
									case ".thn": shareType = "application/octet-stream"; break;
									case ".tif": shareType = "image/tiff"; break;
									case ".tiff": shareType = "image/tiff"; break;
									case ".tlh": shareType = "text/plain"; break;
									case ".tli": shareType = "text/plain"; break;
									case ".toc": shareType = "application/octet-stream"; break;
									case ".tr": shareType = "application/x-troff"; break;
									case ".trm": shareType = "application/x-msterminal"; break;
									case ".trx": shareType = "application/xml"; break;
									case ".ts": shareType = "video/vnd.dlna.mpeg-tts"; break;
									case ".tsv": shareType = "text/tab-separated-values"; break;
									case ".ttf": shareType = "application/octet-stream"; break;
									case ".tts": shareType = "video/vnd.dlna.mpeg-tts"; break;
									// The same type that launchIntent uses when no file is
									// attached.
									case ".txt": shareType = "text/plain"; break;
									case ".u32": shareType = "application/octet-stream"; break;
									case ".uls": shareType = "text/iuls"; break;
									case ".user": shareType = "text/plain"; break;
									case ".ustar": shareType = "application/x-ustar"; break;
									case ".vb": shareType = "text/plain"; break;
									case ".vbdproj": shareType = "text/plain"; break;
									case ".vbk": shareType = "video/mpeg"; break;
									case ".vbproj": shareType = "text/plain"; break;
									case ".vbs": shareType = "text/vbscript"; break;
									case ".vcf": shareType = "text/x-vcard"; break;
									// Capitalised value returned as written, like the ".filters"
									// case.
									case ".vcproj": shareType = "Application/xml"; break;
									case ".vcs": shareType = "text/plain"; break;
									case ".vcxproj": shareType = "Application/xml"; break;
									case ".vddproj": shareType = "text/plain"; break;
									case ".vdp": shareType = "text/plain"; break;
									case ".vdproj": shareType = "text/plain"; break;
									case ".vdx": shareType = "application/vnd.ms-visio.viewer"; break;
									case ".vml": shareType = "text/xml"; break;
									case ".vscontent": shareType = "application/xml"; break;
									case ".vsct": shareType = "text/xml"; break;
									case ".vsd": shareType = "application/vnd.visio"; break;
									case ".vsi": shareType = "application/ms-vsi"; break;
									case ".vsix": shareType = "application/vsix"; break;
									case ".vsixlangpack": shareType = "text/xml"; break;
									case ".vsixmanifest": shareType = "text/xml"; break;
									case ".vsmdi": shareType = "application/xml"; break;
									case ".vspscc": shareType = "text/plain"; break;
									case ".vss": shareType = "application/vnd.visio"; break;
									case ".vsscc": shareType = "text/plain"; break;
									case ".vssettings": shareType = "text/xml"; break;
									case ".vssscc": shareType = "text/plain"; break;
									case ".vst": shareType = "application/vnd.visio"; break;
									case ".vstemplate": shareType = "text/xml"; break;
									case ".vsto": shareType = "application/x-ms-vsto"; break;
									case ".vsw": shareType = "application/vnd.visio"; break;
									case ".vsx": shareType = "application/vnd.visio"; break;
									case ".vtx": shareType = "application/vnd.visio"; break;
									case ".wav": shareType = "audio/wav"; break;
									case ".wave": shareType = "audio/wav"; break;
									case ".wax": shareType = "audio/x-ms-wax"; break;
									case ".wbk": shareType = "application/msword"; break;
									case ".wbmp": shareType = "image/vnd.wap.wbmp"; break;
									case ".wcm": shareType = "application/vnd.ms-works"; break;
									case ".wdb": shareType = "application/vnd.ms-works"; break;
									case ".wdp": shareType = "image/vnd.ms-photo"; break;
									case ".webarchive": shareType = "application/x-safari-webarchive"; break;
									case ".webtest": shareType = "application/xml"; break;
									case ".wiq": shareType = "application/xml"; break;
									case ".wiz": shareType = "application/msword"; break;
									case ".wks": shareType = "application/vnd.ms-works"; break;
									// Upper-case key: ".wlmp" gets the default.
									case ".WLMP": shareType = "application/wlmoviemaker"; break;
									case ".wlpginstall": shareType = "application/x-wlpg-detect"; break;
									case ".wlpginstall3": shareType = "application/x-wlpg3-detect"; break;
									case ".wm": shareType = "video/x-ms-wm"; break;
									case ".wma": shareType = "audio/x-ms-wma"; break;
									case ".wmd": shareType = "application/x-ms-wmd"; break;
									// Both spellings are listed, so ".wmd" and ".WMD" give the
									// same type; mixed spellings such as ".Wmd" still get the
									// default.
									case ".WMD": shareType = "application/x-ms-wmd"; break;
									case ".wmf": shareType = "application/x-msmetafile"; break;
									case ".wml": shareType = "text/vnd.wap.wml"; break;
									case ".wmlc": shareType = "application/vnd.wap.wmlc"; break;
									case ".wmls": shareType = "text/vnd.wap.wmlscript"; break;
									case ".wmlsc": shareType = "application/vnd.wap.wmlscriptc"; break;
									case ".wmp": shareType = "video/x-ms-wmp"; break;
									case ".wmv": shareType = "video/x-ms-wmv"; break;
									case ".wmx": shareType = "video/x-ms-wmx"; break;
									case ".wmz": shareType = "application/x-ms-wmz"; break;
									case ".wpl": shareType = "application/vnd.ms-wpl"; break;
									case ".wps": shareType = "application/vnd.ms-works"; break;
									case ".wri": shareType = "application/x-mswrite"; break;
									case ".wrl": shareType = "x-world/x-vrml"; break;
									case ".wrz": shareType = "x-world/x-vrml"; break;
									case ".wsc": shareType = "text/scriptlet"; break;
									case ".wsdl": shareType = "text/xml"; break;
									case ".wvx": shareType = "video/x-ms-wvx"; break;
									case ".x": shareType = "application/directx"; break;
									case ".xaf": shareType = "x-world/x-vrml"; break;
									case ".xaml": shareType = "application/xaml+xml"; break;
									case ".xap": shareType = "application/x-silverlight-app"; break;
									case ".xbap": shareType = "application/x-ms-xbap"; break;
									case ".xbm": shareType = "image/x-xbitmap"; break;
									case ".xdr": shareType = "text/plain"; break;
									case ".xht": shareType = "application/xhtml+xml"; break;
									case ".xhtml": shareType = "application/xhtml+xml"; break;
									case ".xla": shareType = "application/vnd.ms-excel"; break;
									case ".xlam": shareType = "application/vnd.ms-excel.addin.macroEnabled.12"; break;
									case ".xlc": shareType = "application/vnd.ms-excel"; break;
									case ".xld": shareType = "application/vnd.ms-excel"; break;
									case ".xlk": shareType = "application/vnd.ms-excel"; break;
									case ".xll": shareType = "application/vnd.ms-excel"; break;
									case ".xlm": shareType = "application/vnd.ms-excel"; break;
									case ".xls": shareType = "application/vnd.ms-excel"; break;
									case ".xlsb": shareType = "application/vnd.ms-excel.sheet.binary.macroEnabled.12"; break;
									case ".xlsm": shareType = "application/vnd.ms-excel.sheet.macroEnabled.12"; break;
									case ".xlsx": shareType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; break;
									case ".xlt": shareType = "application/vnd.ms-excel"; break;
									case ".xltm": shareType = "application/vnd.ms-excel.template.macroEnabled.12"; break;
									case ".xltx": shareType = "application/vnd.openxmlformats-officedocument.spreadsheetml.template"; break;
									case ".xlw": shareType = "application/vnd.ms-excel"; break;
									case ".xml": shareType = "text/xml"; break;
									case ".xmta": shareType = "application/xml"; break;
									case ".xof": shareType = "x-world/x-vrml"; break;
									// Upper-case key only; ".xoml" gets the default.
									case ".XOML": shareType = "text/plain"; break;
									case ".xpm": shareType = "image/x-xpixmap"; break;
									case ".xps": shareType = "application/vnd.ms-xpsdocument"; break;
									case ".xrm-ms": shareType = "text/xml"; break;
									case ".xsc": shareType = "application/xml"; break;
									case ".xsd": shareType = "text/xml"; break;
									case ".xsf": shareType = "text/xml"; break;
									case ".xsl": shareType = "text/xml"; break;
									case ".xslt": shareType = "text/xml"; break;
									case ".xsn": shareType = "application/octet-stream"; break;
									case ".xss": shareType = "application/xml"; break;
									case ".xtp": shareType = "application/octet-stream"; break;
									case ".xwd": shareType = "image/x-xwindowdump"; break;
									case ".z": shareType = "application/x-compress"; break;
									// The last key in the table; none of the lower-case keys here
									// needs to be in order for the lookup to work.
									case ".zip": shareType = "application/zip"; break;
		}
		// Returns either the matched type or the application/octet-stream default; null is never
		// returned.
		return shareType;
	}
}
