package com.android.isale;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.isale.common.ShActivity;
import com.android.isale.constants.Configs;
import com.android.isale.domain.ModuleDomain;
import com.android.isale.support.ApplicationSupport;
import com.android.isale.web.WebCall;
import com.leaf.library.util.AndroidUtil;
import com.leaf.library.util.AsyncImageLoader;
import com.leaf.library.widget.LoadingView;
import com.valvanex.android.base.BaseSupport;
import com.valvanex.android.util.ImageCompress;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * 模块首页
 */
public class ModuleIndexActivityBack extends ShActivity implements
		RadioGroup.OnCheckedChangeListener
{
	private final static String TAG = "Common";

	private HorizontalScrollView horizontalScrollView;
	private RadioGroup radioGroup;
	/**
	 * Y position of the last ACTION_DOWN; onTouch subtracts it from the ACTION_UP position to get
	 * swipeDeltaY.
	 */
	int touchStartY = 0;
	int swipeDeltaY = 0;
	private WebView webView = null;
	/**
	 * Pending callback from the older openFileChooser path. While it is non-null, new requests are
	 * ignored until onActivityResult answers and clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Pending multi-URI callback from onShowFileChooser, guarded and cleared the same way as
	 * mUploadMessage.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	private String callbackScript = null;// 文件选择器回调脚本，不为空时代表使用了js方式调用摄像头

	/**
	 * These request codes tell onActivityResult whether the image goes to a WebView upload
	 * callback (3) or to the js-call camera bridge (4).
	 */
	private final static int FILECHOOSER_RESULTCODE = 3;
	private final static int JS_FILE_CHOOSE = 4;

	private LoadingView loadingView;

	/**
	 * Output path given to the camera, replaced on every createCameraIntent call. It is null when
	 * external storage is not mounted. onActivityResult falls back to it when the result intent
	 * holds no image.
	 */
	private String mCameraFilePath;

	/**
	 * URL of the selected tab, set in onCheckedChanged. isAppUrl treats its origin as in-app
	 * alongside the server's.
	 */
	private String moduleUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("APP_NAME"));
		setContentView(R.layout.activity_module_index);

		setCommonCustomerActionBar();

		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		webView = (WebView) findViewById(R.id.webView1);
		loadingView = (LoadingView) findViewById(R.id.loadingView);
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true);// 收缩webview提高宽度以至于展开到屏幕宽
		ws.setLoadWithOverviewMode(true);// 收缩webview提高宽度以至于展开到屏幕宽

		// Downloads are passed to whatever app handles ACTION_VIEW for the URL instead of being
		// fetched inside the WebView.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength)
			{
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		WebViewClient client = new WebViewClient()
		{

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The checks run in order: session timeout, session expired (with a toast), camera
				// bridge, foreign origin, then in-app load. Every branch returns true, so the
				// WebView never navigates by itself.
				if (url.indexOf(Configs.SESSION_TIME_OUT) != -1)
				{
					ModuleIndexActivityBack.this.showLogin();
					return true;
				}
				else if (url.indexOf(Configs.SESSION_EXPIRED) != -1)
				{
					Toast.makeText(ModuleIndexActivityBack.this,
							"您的账号在别处登录，请您重新登录，建议您修改密码。", Toast.LENGTH_SHORT).show();
					ModuleIndexActivityBack.this.showLogin();
					return true;
				}
				else
				{

					if (url.indexOf("js-call://") != -1)
					{
						String params = url.substring(10);
						String[] paramsArr = params.split("/");

						// Camera调用
						if (paramsArr.length == 2 && "camera".equals(paramsArr[0]))
						{
							callbackScript = paramsArr[1];
							ModuleIndexActivityBack.this.startActivityForResult(
									createDefaultOpenableIntent(), JS_FILE_CHOOSE);
							return true;
						}
					}

					// A URL from another origin opens in an outside app. If no app can handle it,
					// the failure is only logged and the current page stays.
					if (!isAppUrl(url))
					{
						try
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						catch (ActivityNotFoundException e)
						{
							Log.w(TAG, "no activity for " + url);
						}
						return true;
					}

					// 加载子模块
					loadUrl(url);

					return true;
				}
			}
		};

		WebChromeClient chromeClient = new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// loadUrl shows the loading view, and it is hidden here once progress reaches 100.
				if (progress == 100)
				{
					loadingView.stopLoading();
				}
				super.onProgressChanged(view, progress);
			}

			// These overloads have no @Override because they match the method names older WebView
			// versions look up at runtime. The one- and three-argument forms pass to the
			// two-argument form, and acceptType and capture play no part in the intent.
			public void openFileChooser(ValueCallback<Uri> uploadMsg)
			{
				this.openFileChooser(uploadMsg, "");
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture)
			{
				this.openFileChooser(uploadMsg, acceptType);
			}

			public void openFileChooser( ValueCallback<Uri> uploadMsg,
					String acceptType )
			{
				// 已有等待中的回调时忽略
				if ( mUploadMessage != null )
				{
					return;
				}
				
				mUploadMessage = uploadMsg;
				
				startActivityForResult( createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE );
			}

			@Override
			public boolean onShowFileChooser( WebView webView, ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams )
			{
				// 已有等待中的回调时忽略
				if ( mFilePathCallback != null )
				{
					// Returning false while a callback is still pending tells the WebView this
					// request is not being handled.
					return false;
				}

				mFilePathCallback = filePathCallback;

				startActivityForResult( createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE );
				return true;
			}
		};

		// Page scripts reach WebCall as "webview". The script built in onActivityResult calls
		// webview.base64File through it.
		webView.addJavascriptInterface(new WebCall(this), "webview");
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(client);

		CookieSyncManager.createInstance(this);
		CookieManager cm = CookieManager.getInstance();
		List<Cookie> cookies = BaseSupport.getCookieStore().getCookies();
		Log.i(TAG, "cookie=" + cookies);
		if (cookies != null)
		{
			for (Cookie cookie : cookies)
			{
				// Each cookie is written as "name=value;domain=d" against Configs.SERVER_URL. The
				// sync call then flushes them so the first page load sends them.
				String cookieString = cookie.getName() + "="
						+ cookie.getValue() + ";domain=" + cookie.getDomain();
				cm.setCookie(Configs.SERVER_URL, cookieString);
			}
			CookieSyncManager.getInstance().sync();
		}

		// The listener is set before the check so that checking the initial tab triggers the first
		// page load.
		radioGroup.setOnCheckedChangeListener(this);
		// addRadios returns the index of the module whose id matches MODULE_ID, or 0. With no
		// child modules, getChildAt returns null and nothing loads.
		int position = addRadios(getIntent().getStringExtra("APP_ID"),
				getIntent().getStringExtra("MODULE_ID"));
		View v = radioGroup.getChildAt(position);
		if (v != null)
		{
			radioGroup.check(v.getId());
		}
	}

	private void loadUrl(String url) {
		loadingView.showLoading();
		webView.loadUrl(url);
	}

	/**
	 * A URL counts as in-app if its origin matches the server or the current tab's module URL.
	 */
	private boolean isAppUrl(String url) {
		Uri uri = Uri.parse(url);
		return sameOrigin(uri, Uri.parse(Configs.SERVER_URL))
				|| (moduleUrl != null && sameOrigin(uri, Uri.parse(moduleUrl)));
	}

	private static boolean sameOrigin(Uri a, Uri b) {
		return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
				&& a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
				&& a.getPort() == b.getPort();
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		// Clears every WebView cookie when this screen closes, so the next onCreate copies a fresh
		// set from BaseSupport.
		CookieManager mCookieManager = CookieManager.getInstance();
		if (mCookieManager != null)
		{
			if (mCookieManager.hasCookies())
			{
				mCookieManager.removeAllCookie();
				CookieSyncManager.getInstance().sync();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back steps through WebView history first. onCheckedChanged clears that history on each
		// tab switch, so back does not return to a previous tab's pages.
		if (webView != null && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	private void showLogin()
	{
		// Broadcasts the session-timeout event, then opens the login screen and finishes this one.
		sendBroadcast(new Intent("com.android.isale.EVENT_SESSION_TIMEOUT"));
		startActivity(new Intent(this, TestLoginActivity.class));
		this.finish();
	}

	/**
	 * Adds one radio per child module, tagged with its ModuleDomain for onCheckedChanged to read.
	 * When several ids match, the last index wins.
	 */
	private int addRadios(String appId, String moduleId)
	{
		List<ModuleDomain> childModules = ApplicationSupport
				.getChildModules(appId);
		int selectNum = 0;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final float density = dm.density;
		for (int i = 0; i < childModules.size(); i++)
		{
			ModuleDomain m = childModules.get(i);
			if (m.getId().equals(moduleId))
			{
				selectNum = i;
			}
			final RadioButton radio = new RadioButton(this);
			String url = Configs.SERVER_URL + m.getIcon();

			radio.setTag(m);
			radio.setChecked(false);
			radio.setBackgroundResource(R.drawable.btn_underline);
			radio.setButtonDrawable(getResources().getDrawable(
					android.R.color.transparent));
			radio.setText(m.getCname());
			radio.setGravity(Gravity.CENTER_HORIZONTAL);
			// Converts 5 dp to pixels; at density 2.0 this gives 10 px.
			radio.setCompoundDrawablePadding((int) (5 * density));

			downloadIcon(url, radio, dm);

			radioGroup.addView(radio);
		}
		return selectNum;
	}

	/**
	 * 下载图片
	 * */
	private void downloadIcon(String url, final RadioButton radio,
			final DisplayMetrics dm)
	{
		// The icon arrives asynchronously and is set as the radio's top drawable, scaled to the
		// display density so its size is consistent across screens.
		AsyncImageLoader.getInstance().downloadImage(url, true,
				new AsyncImageLoader.ImageCallback()
				{
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl)
					{
						if (radio != null)
						{
							BitmapDrawable bd = new BitmapDrawable(
									getResources(), bitmap);
							bd.setTargetDensity(dm);
							radio.setCompoundDrawablesWithIntrinsicBounds(null,
									bd, null, null);
						}
					}

					@Override
					public void onBeforeHttploadImage()
					{

					}
				});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		View rb = group.findViewById(checkedId);
		int left = rb.getLeft();
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(left,
				left, 0f, 0f);
		animationSet.addAnimation(translateAnimation);
		animationSet.setFillBefore(false);
		animationSet.setFillAfter(true);
		animationSet.setDuration(100);

		// Scrolls the tab row so the chosen tab sits about 150 px from the left edge.
		horizontalScrollView.smoothScrollTo(left - 150, 0);
		ModuleDomain m = (ModuleDomain) rb.getTag();
		String url = m.getUrl();
		// Any URL without "http" in it is treated as server-relative; for example, "/m/list.do"
		// becomes SERVER_URL + "/m/list.do".
		if (url != null && url.indexOf("http") == -1)// 判断url是否包含前缀，如果无则附加跟路径
		{
			url = Configs.SERVER_URL + url;
		}
		// Set before loading so that isAppUrl accepts links within the new module's origin.
		moduleUrl = url;
		loadUrl(url);
		// History is cleared 500 ms after the load starts, once the new page has begun replacing
		// the previous tab's pages.
		webView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				webView.clearHistory();
			}
		}, 500);
		
	}

	/**
	 * On ACTION_UP, a negative delta (finger moved up) animates the tab row out and hides it, and
	 * a positive one shows it and animates it in. Returning false leaves the event for other
	 * handlers.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		if (MotionEvent.ACTION_DOWN == event.getAction())
		{
			touchStartY = (int) event.getY();
		}

		int touchEndY = 0;
		if (MotionEvent.ACTION_UP == event.getAction())
		{
			Animation animation;
			touchEndY = (int) event.getY();
			swipeDeltaY = touchEndY - touchStartY;
			if (swipeDeltaY < 0)
			{
				animation = AnimationUtils.loadAnimation(this, R.anim.push_up);
				animation.setFillAfter(true);
				horizontalScrollView.startAnimation(animation);
				try
				{
					Thread.currentThread().sleep(300);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				horizontalScrollView.setVisibility(View.GONE);
			}
			else if (swipeDeltaY > 0)
			{
				horizontalScrollView.setVisibility(View.VISIBLE);
				animation = AnimationUtils
						.loadAnimation(this, R.anim.push_down);
				animation.setFillAfter(true);
				horizontalScrollView.startAnimation(animation);
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		String resultFilePath = null;
		if ( requestCode == FILECHOOSER_RESULTCODE )
		{
			

			Uri result = null;

			if ( resultCode == RESULT_OK )
			{
				// A "data" extra holds a thumbnail Bitmap, which is written to a file. Without it,
				// the photo at mCameraFilePath is compressed to a screen-sized temp JPEG. On
				// cancel, result stays null.
				boolean isDataEmpty = true;
				if ( data != null )
				{
					Bundle extras = data.getExtras();
					if ( extras != null && extras.containsKey( "data" ) )
					{
						Bitmap bitmap = (Bitmap) extras.get( "data" );
						result = Uri.fromFile( AndroidUtil.getFileFromBitmap(bitmap) );
						isDataEmpty = false;
					}
				}
				
				if(isDataEmpty) {
					if(result==null) {
						File file=compressFile(mCameraFilePath);
						if(file!=null && file.exists()) {
							result=Uri.fromFile(file);
						}
					} else {
						File file=compressFile(result);
						if(file!=null && file.exists()) {
							result=Uri.fromFile(file);
						}
					}
				}
			}
			
			// Both pending callbacks are answered, with null on cancel, and then cleared.
			// Otherwise later chooser requests would be ignored.
			if ( mUploadMessage != null )
			{
				mUploadMessage.onReceiveValue( result );
				mUploadMessage = null;
			}
			if ( mFilePathCallback != null )
			{
				mFilePathCallback.onReceiveValue( result == null ? null : new Uri[] { result } );
				mFilePathCallback = null;
			}
		}
		else if ( requestCode == JS_FILE_CHOOSE )
		{
			if ( resultCode == RESULT_OK )
			{
				// Sources are tried in order: thumbnail extra, then compressed data URI. When the
				// intent has no data URI, the camera output path is used.
				if ( data != null )
				{
					Bundle extras = data.getExtras();
					if ( extras != null && extras.containsKey( "data" ) )
					{
						Bitmap bitmap = (Bitmap) extras.get( "data" );
						File f=AndroidUtil.getFileFromBitmap( bitmap);
						resultFilePath = f.getAbsolutePath();
					}
					else if ( data.getData() != null )
					{
						Uri result = data.getData();
						File f=compressFile(result);
						if ( f != null )
						{
							resultFilePath = f.getAbsolutePath();
						}
					}
				}
				
				// 设置默认值为拍照文件路径，
				if ( resultFilePath == null && ( data == null || data.getData() == null ) )
				{
					resultFilePath = mCameraFilePath;
				}
				
				if ( this.callbackScript != null && resultFilePath != null && resultFilePath.length() > 0 )
				{
					// The extension is the text after the last dot, for example "jpg" from
					// ".../123.jpg". With callbackScript "onPhoto", the load runs
					// onPhoto('webview.base64File("/path/123.jpg")','jpg','','Android').
					int pos = resultFilePath.lastIndexOf( "." );
					String extension = resultFilePath.substring( pos + 1 );
					
					String url = "javascript:" + callbackScript + "('webview.base64File(\"" + resultFilePath
							+ "\")','" + extension + "','','Android')";
					this.webView.loadUrl( url );
				}
			}
		}
	}
	
	/**
	 * Only the camera is offered, and each call sets a new mCameraFilePath.
	 */
	private Intent createDefaultOpenableIntent() {
		return createCameraIntent();
	}
	
	/**
	 * Compresses the file at filePath into a new temp "temp*.jpg" bounded by the display size. It
	 * returns that file only when compressFromUri yields a bitmap, which is then recycled;
	 * otherwise it returns null.
	 */
	private File compressFile(String filePath) {
		ImageCompress.CompressOptions options=new ImageCompress.CompressOptions();
        File newFile=null;
        try {
            getExternalCacheDir();
            newFile=File.createTempFile("temp", ".jpg");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        ImageCompress cmp=new ImageCompress();
        options.sourceFilePath=filePath;
        options.maxWidth=getWindowManager().getDefaultDisplay().getWidth();
        options.maxHeight=getWindowManager().getDefaultDisplay().getHeight();
        options.destFile=newFile;
        Bitmap bitmap=cmp.compressFromUri(this, options);
        if(bitmap!=null) {
            bitmap.recycle();
            return options.destFile;
        }
        return null;
	}
	
	/**
	 * Same as the path version, but the source is read from a content URI.
	 */
	private File compressFile(Uri uri) {
        ImageCompress.CompressOptions options=new ImageCompress.CompressOptions();
        File newFile=null;
        try {
            getExternalCacheDir();
            newFile=File.createTempFile("temp", ".jpg");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        ImageCompress cmp=new ImageCompress();
        options.uri=uri;
        options.maxWidth=getWindowManager().getDefaultDisplay().getWidth();
        options.maxHeight=getWindowManager().getDefaultDisplay().getHeight();
        options.destFile=newFile;
        Bitmap bitmap=cmp.compressFromUri(this, options);
        if(bitmap!=null) {
            bitmap.recycle();
            return options.destFile;
        }
        return null;
    }

	/**
	 * A chooser whose main intent picks an image through GET_CONTENT, with the camera as an extra
	 * initial option.
	 */
	private Intent createDefaultOpenableIntent_() {
	    // Chooser offering the camera alongside picking an image
	    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	    i.addCategory(Intent.CATEGORY_OPENABLE);
	    i.setType("image/*");

	    Intent chooser = createChooserIntent(createCameraIntent());
	    chooser.putExtra(Intent.EXTRA_INTENT, i);
	    return chooser;
	}

	private Intent createChooserIntent( Intent... intents )
	{
		Intent chooser = new Intent( Intent.ACTION_CHOOSER );
		chooser.putExtra( Intent.EXTRA_INITIAL_INTENTS, intents );
		chooser.putExtra( Intent.EXTRA_TITLE, "文件选择" );
		return chooser;
	}
	
	/**
	 * Setting EXTRA_OUTPUT makes the camera write the full photo to mCameraFilePath. Without it,
	 * the camera returns only a thumbnail in the "data" extra.
	 */
	private Intent createCameraIntent() {
	    Intent camera = new Intent(
	            MediaStore.ACTION_IMAGE_CAPTURE);
	    mCameraFilePath = getSavePath();
	    if ( mCameraFilePath != null )
	    {
	        File f = new File( mCameraFilePath );
	        
	        camera.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( f ) );
	    }
	    return camera;
	}
	
	/**
	 * Builds a path like DCIM/browser-photos/<current millis>.jpg, or returns null when external
	 * storage is not mounted.
	 */
	private String getSavePath() {
		String status = Environment.getExternalStorageState();
		if( status.equals(Environment.MEDIA_MOUNTED) ){
			File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			File savedir = new File(dcim.getAbsolutePath()+File.separator+"browser-photos");
			savedir.mkdirs();
			return savedir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
		} else {
			return null;
		}
	}

}
