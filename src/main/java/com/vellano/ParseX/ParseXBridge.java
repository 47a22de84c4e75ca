/*
 * Connects a Cocos2d-x game's native layer to the Parse backend and the Facebook SDK through
 * static methods. The native methods declared at the end supply local user data and receive the
 * results, while the Java side runs the Parse queries and Graph API calls. establishAuthentication
 * compares the locally stored object id with Parse's current user and picks recovery, anonymous
 * login, or authentication plus a push of local data. loginToParse re-enters it after a successful
 * login with s_bFromParseLogin set, so that pass saves the user to the server. The public do*
 * methods wrap the private workers, and several of them post to the activity's UI thread. The
 * activity and application are held weakly and must be set by the two init methods before Parse is
 * initialized or any UI or connectivity call runs.
 */
package com.vellano.ParseX;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseAnalytics;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseXBridge {

	private static final String				TAG							= "ParseX";
	/**
	 * Passed to ParseFacebookUtils.logIn, and onActivityResult forwards only results carrying this
	 * code, so both uses must stay the same value.
	 */
	private static final int				REQUEST_CODE_FACEBOOK		= 777;
	/**
	 * Set only by loginToParse after a successful anonymous login. It is cleared on the
	 * matching-id path of establishAuthentication, so that path saves the user to the server
	 * exactly once per login.
	 */
	private static boolean					s_bFromParseLogin			= false;
	/**
	 * Held weakly so the bridge does not keep the activity alive. Every s_activity.get() call
	 * below assumes initParseXBridgeActivity ran and destroyParseXBridge has not.
	 */
	private static WeakReference<Cocos2dxActivity>	s_activity			= null;
	private static WeakReference<Application>		s_application		= null;

	/**
	 * 現在のアクティビティを設定（初期化時必須）
	 * connectivityなどのシステムサービスは現在のアクティビティ経由で利用している。
	 */
	public static void initParseXBridgeActivity(Cocos2dxActivity activity) {
		// The activity supplies the connectivity service, the UI thread, the context for Facebook
		// dialogs and permission requests, and the launch intent for analytics.
		s_activity		= new WeakReference<Cocos2dxActivity>(activity);
	}
	
	/**
	 * Application Object設定（初期化時必須）
	 */
	public static void initParseXBridgeApplication(Application application) {
		// The application is read only by Parse.initialize, so this must be called before
		// setApplicationIdAndClientKey.
		s_application	= new WeakReference<Application>(application);
	}
	
    /**
     * Facebook認証の結果を受け取る
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     * @return Facebook認証のリクエストコードだった場合true
     */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		boolean result = false;
		// Other request codes return false, so the caller can route them elsewhere.
		if (requestCode == REQUEST_CODE_FACEBOOK) {
			Log.d(TAG, "onActivityResultFinishAuthentication ( " + requestCode + " , " + resultCode + " , " + data + " )");
			// Completes the logIn started in loginToFacebook, which then fires that method's
			// LogInCallback.
			ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
			result = true;
		}
		return result;
	}
	
	/**
	 * インターネット接続チェック
	 * @return
	 */
	public static boolean isOnline() {

		// Goes through the held activity, so this needs initParseXBridgeActivity to have run.
		ConnectivityManager cm = (ConnectivityManager) s_activity.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network the info is null and the result is false. A connection that is
		// still being set up already counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * PARSEへログイン
	 */
	private static void loginToParse() {

        // Clears any current user first, so the anonymous login below starts from no current user.
        ParseUser.logOut();
        ParseAnonymousUtils.logIn(new LogInCallback() {

            @Override
            public void done(ParseUser user, ParseException err) {
            
            	// A null user or a user without a server-assigned object id counts as failure. In
            	// that case no id is stored and establishAuthentication is not re-run.
            	boolean bSuccess	= (user != null && user.getObjectId() != null);
            	if (bSuccess) {
            		parseUserSetObjectId(user.getObjectId());
            	}
            	parseUserLoginDone(bSuccess);
            	
            	// The object id is stored before establishAuthentication runs again, so the second
            	// pass can find local and server ids equal and take the save path. That path clears
            	// the flag, so later establishAuthentication calls do not save.
            	if (bSuccess) {
                	// ログイン直後であることを記録して認証処理をやり直す
                	s_bFromParseLogin	= true;
                	establishAuthentication();
            	}
            }
        });
	}
	
	/**
	 * PARSEサーバーへParseUserを保存
	 */
	private static void saveParseUserToServerInBackground() {
		
		// Saves the whole current user, including any fields copied in by copyLocalDataToParse,
		// and requires a current user to exist.
		ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException err) {
				String	sUpdateTime	= "";
				if (err == null) {
					// The update time is reported in whole seconds: an updatedAt of
					// 1,700,000,000,500 ms becomes "1700000000". A failed save reports an empty
					// string.
					sUpdateTime	= String.valueOf(ParseUser.getCurrentUser().getUpdatedAt().getTime() / 1000);
				}
				parseUserSaveToServerDone(err == null, sUpdateTime);
			}
		});
	}

	/**
	 * ローカルのユーザーデータをParseUserにコピーする
	 */
	private static void copyLocalDataToParse() {
		
		// Requires a current Parse user. The values are only put in memory here and reach the
		// server when a later save runs.
		ParseUser	parseMe				= ParseUser.getCurrentUser();
		
		// ベストを保存する系の値はローカルの値で上書き
		parseMe.put("myBestScore01",	localParseMyBestScore(0));
		// Indices 0 to 2 map to myBestScore01 to myBestScore03. The local values replace the
		// stored ones without any comparison.
		parseMe.put("myBestScore02",	localParseMyBestScore(1));
		parseMe.put("myBestScore03",	localParseMyBestScore(2));
		parseMe.put("myBestPhase",		localParseMyBestPhase());		
		
		// zPlatform / zModel / zLanguage は未登録の値だけ区切り文字付きで追記する

		// プラットホーム
		String	sPlatformLocal		= localParsePlatform();
		// getString gives null when the field is absent, which selects the unconditional branch
		// below.
		String	sPlatformParse		= parseMe.getString("zPlatform");
		if (sPlatformParse != null) {
			// "android" plus local "ios" becomes "android,ios". A local value that already equals
			// one of the stored entries is not appended again.
			if (!Arrays.asList(sPlatformParse.split(",")).contains(sPlatformLocal)) {
				sPlatformParse	+= "," + sPlatformLocal;
				parseMe.put("zPlatform", sPlatformParse);
			}
		}
		else {
			// ParseUserレコードに情報が無い場合は無条件
			parseMe.put("zPlatform", sPlatformLocal);
		}
		
		// デバイス
		String	sModelLocal		= localParseModel();
		String	sModelParse		= parseMe.getString("zModel");
		if (sModelParse != null) {
			// Model entries are separated by a pipe, and split takes a regex, so the pipe is
			// escaped. For example, "modelA|modelB" with local "modelA" stays as it is, and with
			// local "modelC" it becomes "modelA|modelB|modelC".
			if (!Arrays.asList(sModelParse.split("\\|")).contains(sModelLocal)) {
				sModelParse	+= "|" + sModelLocal;
				parseMe.put("zModel", sModelParse);
			}
		}
		else {
			// ParseUserレコードに情報が無い場合は無条件
			parseMe.put("zModel", sModelLocal);
		}

		// 言語
		String	sLanguageLocal		= localParseLanguage();
		String	sLanguageParse		= parseMe.getString("zLanguage");
		if (sLanguageParse != null) {
			// Same membership rule with commas: "ja,en" with local "en" is unchanged, and with
			// local "fr" it becomes "ja,en,fr".
			if (!Arrays.asList(sLanguageParse.split(",")).contains(sLanguageLocal)) {
				sLanguageParse	+= "," + sLanguageLocal;
				parseMe.put("zLanguage", sLanguageParse);
			}
		}
		else {
			// ParseUserレコードに情報が無い場合は無条件
			parseMe.put("zLanguage", sLanguageLocal);
		}
	}
	
	/**
	 * PARSEサーバーからParseUserを再読み込み
	 */
	private static void refreshParseUserFromServer() {
		
		// Finds the current user's record by its object id, so a current user with an object id is
		// required.
		ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
		userQuery.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
		userQuery.findInBackground(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> objects, ParseException err) {
				
				boolean bSuccess	= true;

				// Success needs both no error and exactly one result. Because of short-circuiting,
				// objects is sized only when err is null.
				if (err != null || objects.size() != 1) {
					// 自分のオブジェクトがちょうど1件取れた場合のみ成功とする
					bSuccess	= false;
				}

				if (bSuccess) {
					// The break at the end means only the first element is examined, which is the
					// single result after the size check.
					for (ParseUser object : objects) {

						String		sObjectId		= object.getObjectId();
						// A different id turns the outcome into failure and leaves the current
						// user untouched.
						if (sObjectId.equals(ParseUser.getCurrentUser().getObjectId())) {

							// サーバーの値をカレントユーザーに反映
							int		nMyBestScore_01		= object.getInt(	"myBestScore01"	);
							int		nMyBestScore_02		= object.getInt(	"myBestScore02"	);
							int		nMyBestScore_03		= object.getInt(	"myBestScore03"	);
							int		nMyBestPhase		= object.getInt(	"myBestPhase"	);
							// Only the four best fields are copied into the in-memory current
							// user, and nothing is saved here. doCopyParseDataToLocal then passes
							// them to the native side.
							ParseUser.getCurrentUser().put("myBestScore01",	nMyBestScore_01 );
							ParseUser.getCurrentUser().put("myBestScore02",	nMyBestScore_02 );
							ParseUser.getCurrentUser().put("myBestScore03",	nMyBestScore_03 );
							ParseUser.getCurrentUser().put("myBestPhase",	nMyBestPhase	);
							
							// ローカルデータが無ければオブジェクトIDを保存
							if (!localParseIsMyDataLoaded()) {
								// The fetched id is also stored natively, but only when the local
								// data has not been loaded yet.
								parseUserSetObjectId(sObjectId);
							}

							// Parseから値をもらってデバイス内に設定する
							doCopyParseDataToLocal();
						}
						else {
							bSuccess	= false;
						}
						break;
					}
				}
				// On success this follows doCopyParseDataToLocal, so the native side receives
				// parseUserSetDataDone before this result.
				parseUserRefreshFromServerDone(bSuccess);
			}
		});
	}
	
	/**
	 * ParseUserの値でローカルのユーザー情報を上書きする。
	 */
	private static void copyParseDataToLocal() {
		
		// Reads the in-memory current user. getInt yields 0 for a missing field, so an absent
		// score sets the local value to 0.
		parseUserSetMyBestScore(0, ParseUser.getCurrentUser().getInt(			"myBestScore01"		));
		parseUserSetMyBestScore(1, ParseUser.getCurrentUser().getInt(			"myBestScore02"		));
		parseUserSetMyBestScore(2, ParseUser.getCurrentUser().getInt(			"myBestScore03"		));
		parseUserSetMyBestPhase(   ParseUser.getCurrentUser().getInt(			"myBestPhase"		));
		// Signals the native side only after all four values have been set.
		parseUserSetDataDone();
	}

	/**
	 * FacebookのIDを取得してParseUserに保存
	 */
	private static void getAndLinkFacebookIdInBackground() {

		// Uses the session held by ParseFacebookUtils, so a Facebook login must already have
		// completed.
		Request.newMeRequest(ParseFacebookUtils.getSession(), 
	            new Request.GraphUserCallback() {
	                @Override
	                public void onCompleted(GraphUser user, Response response) {
	                	if (user != null) {
	                		// The native side gets the id and name before the save starts, so it
	                		// has them even if the save fails.
	                		facebookSetIdAndName(user.getId(), user.getName());

	                		// FacebookIdを保存
	                		ParseUser.getCurrentUser().put("facebookId", user.getId());
	                		// facebookId on the user record is the key that the friends query
	                		// matches on. facebookSetLinked reports linked=true together with the
	                		// save outcome.
	                		ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
	                			@Override
	                			public void done(ParseException err) {
	                				facebookSetLinked(err == null, true);
	                			}
	                		});

	                	} else {
	                		// With no user, the code only logs, and no native callback fires.
	                		Log.v(TAG, "getFacebookIdInBackground user NULL");
	                	}
	                }
	            }
	        ).executeAsync();
	}
	public static void doGetAndLinkFacebookIdInBackground() {
		
		Log.v(TAG, "doGetAndLinkFacebookIdInBackground");
		// Posts to the UI thread, where the Graph request is started.
		s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ParseXBridge.getAndLinkFacebookIdInBackground();
			}
		});
	}
	
	/**
	 * FacebookのPublish Action許可を依頼
	 * 失敗した場合はFacebookログインをやり直す。
	 */
	private static void requestFacebookPublishAction() {

		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(s_activity.get(), Arrays.asList("publish_actions"));
		// The status callback below is added before the request starts, so it receives the state
		// change that the request causes.
		newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
		
		// Publish Action用のコールバックを追加。成功したらアクセストークンを更新してParseにセッション情報を保存
		ParseFacebookUtils.getSession().addCallback(new Session.StatusCallback() {
		    @Override
		    public void call(Session session, SessionState state, Exception e) {
		        // 一度だけ呼んでほしいのでコールバック削除
		        ParseFacebookUtils.getSession().removeCallback(this);

		        // Publish Action取得成功
		        if (e == null) {
					Log.v(TAG, "Request Permission Success!");
					// Facebookへのアクセストークンを保存
					facebookSetAccessToken(ParseFacebookUtils.getSession().getAccessToken());
					// Parseにセッションを保存
		            ParseFacebookUtils.saveLatestSessionDataInBackground(ParseUser.getCurrentUser());
		        	return;
		        }
		        Log.v(TAG, "Problem autorizing user, login to facebook");
				// Any error, including a refused permission, falls back to a full login through
				// loginToFacebook.
				loginToFacebook();
		    }
		});

		// Publish Action取得開始
		ParseFacebookUtils.getSession().requestNewPublishPermissions(newPermissionsRequest);
	}
	public static void doRequestFacebookPublishAction() {
		
		Log.v(TAG, "doRequestFacebookPublishAction");
		s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ParseXBridge.requestFacebookPublishAction();
			}
		});
	}

	/**
	 * Facebookでログイン
	 */
	private static void loginToFacebook() {

        // A user that is anonymous or not linked to Facebook stays current. logIn may then link
        // Facebook to it instead of replacing it.
        ParseUser	currentUser		= ParseUser.getCurrentUser();

        // Facebookにリンク済みでログインしている時だけ先にログアウトする
        if (currentUser != null && currentUser.isAuthenticated() && ParseFacebookUtils.isLinked(currentUser)) {
        	// parseUserLogoutDone tells the native side the current user is gone before the login
        	// result arrives.
        	ParseUser.logOut();
        	parseUserLogoutDone();
        }

        // Facebook認証（'user_friends' パーミッションを要求）
        ParseFacebookUtils.logIn(Arrays.asList("user_friends"), s_activity.get(), REQUEST_CODE_FACEBOOK, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				// Success depends only on getting a user. The outcome of linking the Facebook id
				// arrives later through facebookSetLinked.
				boolean bSuccess = false;
				if (user != null) {
					bSuccess	= true;

					// ログインしたユーザーのオブジェクトIDを保存
	            	parseUserSetObjectId(ParseUser.getCurrentUser().getObjectId());

					// The id is stored, then the user is marked authenticated, then the Graph
					// request starts. facebookLoginDone fires before that request completes.
					parseUserSetAuthenticated();

					// FacebookIdを取得してリンクする
					getAndLinkFacebookIdInBackground();
				} else {
					Log.d(TAG, "Facebook login failed.");
				}

				// ゲーム側に制御を返す
				facebookLoginDone(bSuccess);
			}
		});
	}
	
	/**
	 * Facebookからログアウト
	 */
	private static void logoutFromFacebook() {
		// PARSE側のFacebookIdを消去して保存
		ParseUser.getCurrentUser().put("facebookId", "");
		// facebookId is set to an empty string rather than removed. establishAuthentication checks
		// its length, so it treats empty the same as absent. Only this field changes; the session
		// and the Parse link are left as they are.
		ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException err) {
				facebookSetLinked(err == null, false);
				facebookLogoutDone(err == null);
			}
		});
	}

	/**
	 * Facebookの友達招待リストを取得
	 */
	private static void getFacebookFriendListToInvite() {
		
		// Fetches me/invitable_friends with no parameters in a RequestAsyncTask.
		Request request = new Request(ParseFacebookUtils.getSession(), "me/invitable_friends", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				
				if (response != null && response.getGraphObject() != null) {
					// Each entry must carry id, name and picture.data.url. A missing key raises
					// JSONException and stops the loop. Friends already sent stay sent, and
					// completion is still reported as true.
					JSONObject innerJSONObject		= response.getGraphObject().getInnerJSONObject();
					try {
						JSONArray arrayFriends			= innerJSONObject.getJSONArray("data");
						for (int i = 0; i < arrayFriends.length(); i++) {
							String			sId			= arrayFriends.getJSONObject(i).getString("id");
							String			sName		= arrayFriends.getJSONObject(i).getString("name");
							String			sUrl		= arrayFriends.getJSONObject(i).getJSONObject("picture").getJSONObject("data").getString("url");
							inviteSetFriend(sId, sName, sUrl);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					inviteFriendsGetDone(true);
				}
				else {
					// Only a missing response or graph object is reported as failure.
					inviteFriendsGetDone(false);
				}
			}
		});
		RequestAsyncTask	task	= new RequestAsyncTask(request);
		task.execute();
	}

	
	/**
	 * アプリをインストール済みのFacebookフレンドと、そのParseユーザーを取得
	 */
	private static void getFacebookFriendListWhoInstallAppAndHasParseUserObjectId() {
		
		// Each friend from me/friends is sent to the native side and collected. Then the Parse
		// users whose facebookId is among those ids are fetched.
		Request request = new Request(ParseFacebookUtils.getSession(), "me/friends", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				
				if (response != null && response.getGraphObject() != null) {
					JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
					// Collects ids only up to the first malformed entry, so the Parse query covers
					// just those.
					List<String>	facebookFriendInstalledListIds	= new ArrayList<String>();
					try {
						JSONArray arrayFriends			= graphResponse.getJSONArray("data");
						for (int i = 0; i < arrayFriends.length(); i++) {
							String			sFacebookId			= arrayFriends.getJSONObject(i).getString("id");
							String			sName				= arrayFriends.getJSONObject(i).getString("name");
							socialSetFacebookFriend(sFacebookId, sName);
							facebookFriendInstalledListIds.add(sFacebookId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The Facebook list is reported before the Parse query starts. The order is
					// Facebook friends done, then Parse friends done, then the overall result.
					socialFacebookFriendsRefreshDone();
					
					// 自分のインストール済みFacebookフレンドがParseユーザーにいるのかをチェック
					ParseQuery<ParseUser> friendQuery = ParseUser.getQuery();
					// Matches users whose stored facebookId equals any collected id. These are the
					// ids that getAndLinkFacebookIdInBackground saved.
					friendQuery.whereContainedIn("facebookId", facebookFriendInstalledListIds);
					friendQuery.findInBackground(new FindCallback<ParseUser>() {
						@Override
						public void done(List<ParseUser> parseFriendList, ParseException err) {
							
							if (err == null) {
								for (ParseUser parseFriend : parseFriendList) {
									String	sObjectId		= parseFriend.getObjectId();
									String	sFacebookId		= parseFriend.getString("facebookId");
									// The friend's myBestPhase value is passed as the score.
									int		nScore			= parseFriend.getInt(   "myBestPhase");
									socialSetParseFriend(sObjectId, sFacebookId, nScore);
								}
							}
							// Fires even after an error, ahead of the overall result that carries
							// the outcome.
							socialParseFriendsRefreshDone();
							socialMyFriendsRefreshDone(err == null);
						}
					});
				}
				else {
					// Without a graph response, neither partial callback fires; only the overall
					// failure is reported.
					socialMyFriendsRefreshDone(false);
				}
			}
		});
		RequestAsyncTask	task	= new RequestAsyncTask(request);
		task.execute();
	}
	
	/**
	 * Facebookにrequestを送信
	 */
	private static void sendFacebookRequest(String requestData, String friendList, String requestTitle, String requestMessage) {

		Bundle params = new Bundle();
		// frictionless is always "1". Each null argument is simply left out of the dialog
		// parameters.
		params.putString("frictionless", "1");
		if (requestTitle != null) {
			params.putString("title",	requestTitle);
		}
		if (requestMessage != null) {
			params.putString("message",	requestMessage);
		}
		if (friendList != null) {
			params.putString("to",		friendList);
		}
		if (requestData != null) {
			params.putString("data", requestData);
		}

		WebDialog requestsDialog = (
				new WebDialog.RequestsDialogBuilder(s_activity.get(),
						ParseFacebookUtils.getSession(),
						params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values, FacebookException error) {

								// Cancellation and other errors both give false, and only the
								// other errors are logged.
								boolean bSuccess	= true;
								if (error != null) {
									if (error instanceof FacebookOperationCanceledException) {
										bSuccess	= false;
									} else {
										bSuccess	= false;
										Log.d(TAG, "Network Error");
									}
								} else {
									// Success also requires a request id in the returned bundle.
									final String requestId = values.getString("request");
									if (requestId != null) {
										bSuccess = true;
										// request以外の値を送信先として通知
										for (String key : values.keySet()) {
											// Every bundle value other than the request id is
											// taken as a receiver. A bundle holding request id R
											// plus two other entries A and B yields the calls (R,
											// A) and (R, B).
											String receiverId	= values.get(key).toString();
											if (!receiverId.equals(requestId)) {
												socialSetFacebookSendRequest(requestId, receiverId);
											}
										}
									} else {
										bSuccess	= false;
									}
								}
								// Called once per dialog completion, after all receivers have been
								// reported.
								socialSetFacebookSendAllRequestsDone(bSuccess);
							}

						}
				).build();
		// Showing a dialog needs the UI thread, which is why doSendFacebookRequest posts there.
		requestsDialog.show();
	}

	/*
	 * 自分宛のFacebookリクエストを取得
	 */
	@SuppressLint("SimpleDateFormat")
	private static void getAllFacebookRequests() {

		// Fetches me/apprequests as a one-request batch run asynchronously.
		Request request = new Request(ParseFacebookUtils.getSession(), "me/apprequests", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				
				boolean bSuccess		= false;
				if (response != null && response.getGraphObject() != null) {
					bSuccess				= true;
					TimeZone	tz			= TimeZone.getDefault();
					// 現在時刻における端末のタイムゾーンのオフセット（ミリ秒）
					int		nTimeOffset		= tz.getOffset(System.currentTimeMillis());
					JSONObject innerJSONObject		= response.getGraphObject().getInnerJSONObject();
					try {
						JSONArray arrayRequests			= innerJSONObject.getJSONArray("data");
						// Iterates from last to first, so the native side receives requests in
						// reverse of the response order.
						for (int i = arrayRequests.length() - 1; i >= 0 ; i--) {
							JSONObject objectRequest	= arrayRequests.getJSONObject(i);
							String		sRequestId		= objectRequest.getString("id");
							String		sFacebookId		= objectRequest.getJSONObject("from").getString("id");
							// getString throws when a request has no data field, which ends the
							// loop for the remaining requests.
							String		sData			= objectRequest.getString("data");
							// 作成日時をUNIX時間（秒）の文字列に変換
							long	timeMillis		= 0L;
							try {
								// If created_time does not parse, timeMillis stays 0 and the
								// reported time is just the offset in seconds.
								SimpleDateFormat sdfgmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS");
								timeMillis			= sdfgmt.parse(objectRequest.getString("created_time")).getTime();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							// With an offset of 32,400,000 ms and a parsed 1,000,000,000,000 ms,
							// the result is 1,000,032,400,000 / 1000, giving "1000032400".
							String		sCreatedTime	= String.valueOf((nTimeOffset + timeMillis) / 1000);
							socialSetFacebookRetrieveRequest(sRequestId, sFacebookId, sData, sCreatedTime);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// bSuccess is true whenever a graph object arrived, even if parsing stopped early.
				socialFacebookRequestsRetrieveDone(bSuccess);
			}
		});
		Request.executeBatchAsync(request);
	}
	
	/**
	 * 保持しているアクティビティとApplicationの参照を破棄
	 */
	public static void destroyParseXBridge() {
		// After this, every method that calls s_activity.get() needs initParseXBridgeActivity to
		// run again first.
		s_activity	= null;
		s_application	= null;
	}

	/**
	 * インターネット接続状態をゲーム側に通知
	 */
	public static void checkHasInternet() {
		// Reports synchronously on the calling thread.
		hasInternet(isOnline());
	}

	/**
	 * Parse初期化
	 * @param applicationId
	 * @param clientKey
	 */
	public static void setApplicationIdAndClientKey(String applicationId, String clientKey) {

		// If either init method was skipped, this only logs a warning and skips Parse
		// initialization entirely.
		if (s_activity == null) {
			Log.w(TAG, "initParseXBridgeActivity never being called!");
		}
		else
		if (s_application == null) {
			Log.w(TAG, "initParseXBridgeApplication never being called!");
		}
		else {
			Parse.initialize(
					s_application.get(),
					applicationId,
					clientKey
			);
			ParseAnalytics.trackAppOpenedInBackground(s_activity.get().getIntent());

			ParseACL defaultACL = new ParseACL();
			defaultACL.setPublicReadAccess(true);
			// New objects get public read access. The true flag also gives the current user access
			// to the objects it creates.
			ParseACL.setDefaultACL(defaultACL, true);
		}
	}

	/**
	 * Facebook App ID設定
	 * @param facebookAppId
	 */
	public static void setFacebookAppId(String facebookAppId) {
		// Must run before any Facebook login, so that ParseFacebookUtils has the app id.
		ParseFacebookUtils.initialize(facebookAppId);
	}

	/**
	 * ローカルのユーザー情報とParseのカレントユーザーを照合して認証状態を確立する
	 */
	public static void establishAuthentication() {

		Log.v(TAG, "establishAuthentication");

		// The local id is used with equals and length, so the native side must return a non-null
		// string, empty when there is none.
		String				sMyParseUserObjectId	= localParseUserObjectId();
		boolean				bMyFacebookLinked		= localParseUserLinkedToFacebook();

		ParseUser			currentUser				= ParseUser.getCurrentUser();
		// A current user with an object id goes to recovery, authentication or re-login below.
		// With no such user, an empty local id means a first registration, and any other local id
		// is reported as tampered; both cases log in anonymously.
		if (currentUser != null && currentUser.getObjectId() != null) {

			// ローカルデータが未読み込みの場合は復旧処理
			if (!localParseIsMyDataLoaded()) {
				String		sFacebookId		= currentUser.getString("facebookId");
				if (sFacebookId != null && sFacebookId.length() > 0) {
					// Recovery here only notifies the native side; no Parse call is made.
					parseUserRecoveringByLoginToFacebook();
				}
				else {
					parseUserRecoveringByRefresh();
				}
			}
			else
			// ローカルとParseのオブジェクトIDが一致する場合
			if (sMyParseUserObjectId.equals(currentUser.getObjectId())) {
				parseUserSetAuthenticated();

		        // The access token is stored only when both the local flag and the Parse link say
		        // the user is linked.
		        if (bMyFacebookLinked && ParseFacebookUtils.isLinked(currentUser)) {
					// Facebookへのアクセストークンを保存
	        		facebookSetAccessToken(ParseFacebookUtils.getSession().getAccessToken());
		        }
		        // Local data is copied into the in-memory user on every matching pass. It reaches
		        // the server only when s_bFromParseLogin was set.
		        if (currentUser != null) {
					copyLocalDataToParse();

					// Parseへのログイン直後のみサーバーへ保存する
					if (s_bFromParseLogin) {
						s_bFromParseLogin	= false;
						saveParseUserToServerInBackground();
					}
		        }
			}
			else {
				// オブジェクトIDが一致しない場合はログインし直す
				parseUserTempered();
				// After a successful login, loginToParse stores the new id and re-enters
				// establishAuthentication. The ids then match and the save path runs.
				loginToParse();
			}
		}
		else
		if (sMyParseUserObjectId.length() == 0) {
			// ローカルにもParseにもユーザーが無い場合は新規登録
			parseUserRegistering();
			// Same sequence as the tampered case: after this login the second pass finds matching
			// ids and saves the new user.
			loginToParse();
		}
		else {
			// ローカルにオブジェクトIDがあるのにParseUserが無い場合
			parseUserTempered();
			loginToParse();
		}
	}
	
	/**
	 * Copies first so the save carries the current local values. A current user is required.
	 */
	public static void doSaveParseUserToServer() {
		copyLocalDataToParse();
		saveParseUserToServerInBackground();
	}
	
	public static void doRefreshParseUserFromServer() {

		Log.v(TAG, "refreshParseUserFromServer");
		refreshParseUserFromServer();
	}
	
	public static void doCopyParseDataToLocal() {

		Log.v(TAG, "copyParseDataToLocal");
		copyParseDataToLocal();
	}
	
	public static void doLoginToFacebook() {

		Log.v(TAG, "loginToFacebook");
		// Runs on the calling thread, unlike the Graph-based do* methods that post to the UI
		// thread.
		loginToFacebook();
	}
	
	public static void doLogoutFromFacebook() {

		Log.v(TAG, "logoutFromFacebook");
		// Also runs on the calling thread and requires a current user.
		logoutFromFacebook();
	}
	
	public static void doGetInviteList() {

		Log.v(TAG, "getInviteList");
		s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ParseXBridge.getFacebookFriendListToInvite();
			}
		});
	}
	
	public static void doRefreshMyFriends() {

		Log.v(TAG, "refreshMyFriends");
		s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ParseXBridge.getFacebookFriendListWhoInstallAppAndHasParseUserObjectId();
			}
		});
	}
	
	public static void doSendFacebookRequest(final String requestData, final String friendList, final String requestTitle, final String requestMessage) {

		s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ParseXBridge.sendFacebookRequest(requestData, friendList, requestTitle, requestMessage);
			}
		});
	}
	
	public static void doRetreiveFacebookRequests() {
		
		s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ParseXBridge.getAllFacebookRequests();
			}
		});
	}
	
	
	public static void doGetPromo() {
		
		s_activity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// Fetches enabled rows of the Promo class and falls back to cached results when
				// the network fails.
				ParseQuery<ParseObject>	query			= ParseQuery.getQuery("Promo");
				query.whereEqualTo("enable", true);
				query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
				query.findInBackground(new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> promoList, ParseException err) {
						if (err == null) {
							// The native side gets begin, one data call per promo, then end(true).
							// An error produces only end(false).
							promoSetBegin();
							for (ParseObject promo : promoList) {
								String		sName				= promo.getString("name");
								String		sStampText			= promo.getString("stampText");
								String		sTarget				= promo.getString("target");
								String		sIOSAppId			= promo.getString("iOSAppId");
								String		sIOSUrlScheme		= promo.getString("iOSUrlScheme");
								String		sAndroidAppId		= promo.getString("androidAppId");
								// Each promo needs an icon file, because getUrl is called on the
								// file directly.
								String		sIconUrl			= promo.getParseFile("icon").getUrl();

								promoSetData(sName, sStampText, sTarget, sIOSAppId, sIOSUrlScheme, sAndroidAppId, sIconUrl);

							}
							promoSetEnd(true);
						}
						else {
							promoSetEnd(false);
						}
					}
				});
			}
		});
	}
	
	// for test
	public static void test1() {
		// Tokens are only shown as set or null; their values are never logged.
		Log.v(TAG, "test1() is called...");
		ParseUser			currentUser				= ParseUser.getCurrentUser();
		if (currentUser != null) {
			String		sObjectId				= currentUser.getObjectId();
			if (sObjectId == null) {
				sObjectId	= "None";
			}
			Log.v(TAG, "My id = " + sObjectId);
			Log.v(TAG, "session token = " + (currentUser.getSessionToken() != null ? "<set>" : "null"));
			Log.v(TAG, "isAuthenticated = " + currentUser.isAuthenticated());
			Log.v(TAG, "ParseAnonymousUtils isLinked  = " + ParseAnonymousUtils.isLinked(currentUser));
			Log.v(TAG, "ParseFacebookUtils isLinked  = " + ParseFacebookUtils.isLinked(currentUser));
		}
		if (ParseFacebookUtils.getSession() != null) {
			Log.v(TAG, "Session Expired  = " + ParseFacebookUtils.getSession().getExpirationDate());
			Log.v(TAG, "Session getAccessToken  = " + (ParseFacebookUtils.getSession().getAccessToken() != null ? "<set>" : "null"));
			Log.v(TAG, "Session getPermissions  = " + ParseFacebookUtils.getSession().getPermissions());
		}
		else {
			Log.v(TAG, "Facebook session NULL");
		}
	}
	public static void test2() {
		doLoginToFacebook();
	}
	public static void test3() {
	}
	public static void test4() {
		if (isOnline()) {
			Log.v(TAG, "Has Internet!");
		}
		else {
			Log.v(TAG, "No Internet!");
		}
	}
	public static void test5() {
		doSendFacebookRequest("hahiho", "", "12345", "abcdefg");
	}
	public static void test6() {
		doRefreshParseUserFromServer();
	}
	public static void test7() {
	}
	public static void test8() {
	}


	/**
	 * These are implemented in the game's native library, which must be loaded before any of them
	 * is called. The local* methods supply data, and the others receive the results.
	 */
	private static native boolean		localParseUserLinkedToFacebook();
	private static native void			parseUserRegistering();
	private static native void			parseUserRecoveringByRefresh();
	private static native void			parseUserRecoveringByLoginToFacebook();
	private static native void			parseUserTempered();
	private static native void			parseUserSetObjectId(String sObjectId);
	private static native String		localParseUserObjectId();
	private static native void			parseUserSetAuthenticated();
	private static native boolean		localParseIsMyDataLoaded();
	private static native int			localParseMyBestScore(int nIndex);
	private static native int			localParseMyBestPhase();
	private static native String		localParsePlatform();
	private static native String		localParseModel();
	private static native String		localParseLanguage();
	
	/**
	 * Each *Done method reports the end of one background operation above, with its success flag
	 * where it has one.
	 */
	private static native void			parseUserSaveToServerDone(boolean bSuccess, String sUpdateTime);
	private static native void			parseUserLoginDone(boolean bSuccess);
	private static native void			parseUserLogoutDone();
	private static native void			parseUserRefreshFromServerDone(boolean bSuccess);
	private static native void			parseUserSetDataDone();
	private static native void			parseUserSetMyBestScore(int nIndex, int nScore);
	private static native void			parseUserSetMyBestPhase(int nPhase);

	private static native String		localParseUserFacebookId();
	static native void					facebookSetIdAndName(String sId, String sName);
	private static native void			facebookSetAccessToken(String sAccessToken);
	static native void					facebookSetLinked(boolean bSuccess, boolean bLinked);
	private static native void			facebookLoginDone(boolean bSuccess);
	private static native void			facebookLogoutDone(boolean bSuccess);

	private static native void			inviteSetFriend(String sId, String sName, String sUrl);
	private static native void			inviteFriendsGetDone(boolean bSuccess);
	static native void					socialSetFacebookFriend(String sId, String sName);
	static native void					socialParseFriendsRefreshDone();
	static native void					socialSetParseFriend(String sObjectId, String sFacebookId, int nScore);
	static native void					socialFacebookFriendsRefreshDone();
	static native void					socialMyFriendsRefreshDone(boolean bSuccess);
	private static native void			socialSetFacebookSendRequest(String sRequestId, String sReceiverId);
	private static native void			socialSetFacebookSendAllRequestsDone(boolean bSuccess);
	private static native void			socialSetFacebookRetrieveRequest(String sRequestId, String sFacebookId, String sData, String sCreatedTime);
	private static native void			socialFacebookRequestsRetrieveDone(boolean bSuccess);

	private static native void			hasInternet(boolean bOnline);

	static native void					promoSetBegin();
	static native void					promoSetData(String sName, String sStampText, String sTarget, String sIOSAppId, String sIOSUrlScheme, String sAndroidAppId, String sIconUrl);
	static native void					promoSetEnd(boolean bSuccess);

}
