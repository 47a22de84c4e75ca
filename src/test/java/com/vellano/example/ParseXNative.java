/*
 * Robolectric shadow for ParseXBridge's native methods, holding the game's local player data for
 * the bridge's Java code. Every method first records its name and arguments through received,
 * which is what await and CALLS inspect. The local getters answer from the static fields here. The
 * callbacks that hand over an object id, a best score or phase, a Facebook id or the link state
 * write those fields back, so the bridge later reads what it pushed. Nothing in this class resets
 * the statics, so a value a test assigns stays for later calls.
 */
package com.vellano.example;

import static com.vellano.example.ExampleActivity.received;

import android.os.Build;

import com.vellano.ParseX.ParseXBridge;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's C++ side of ParseXBridge: the player's local data. */
@Implements(ParseXBridge.class)
public class ParseXNative {
	/**
	 * Empty until parseUserSetObjectId stores the id the bridge assigns; the test reads server
	 * rows by this id.
	 */
	static String s_objectId = "";
	/**
	 * Defaults to true, marking the game's data as loaded; a test sets it false to push
	 * establishAuthentication into a recovery branch.
	 */
	static boolean s_dataLoaded = true;
	/**
	 * Changed only by a successful facebookSetLinked, and returned by
	 * localParseUserLinkedToFacebook.
	 */
	static boolean s_linkedToFacebook = false;
	static String s_facebookId = "";
	/**
	 * Three best scores, indexed 0 to 2; index 1 appears on the server as myBestScore02. An index
	 * outside 0 to 2 throws ArrayIndexOutOfBoundsException in both the getter and the setter.
	 */
	static final int[] s_bestScores = { 0, 0, 0 };
	static int s_bestPhase = 0;

	@Implementation protected static boolean localParseUserLinkedToFacebook() { received("localParseUserLinkedToFacebook"); return s_linkedToFacebook; }
	@Implementation protected static void parseUserRegistering() { received("parseUserRegistering"); }
	@Implementation protected static void parseUserRecoveringByRefresh() { received("parseUserRecoveringByRefresh"); }
	@Implementation protected static void parseUserRecoveringByLoginToFacebook() { received("parseUserRecoveringByLoginToFacebook"); }
	@Implementation protected static void parseUserTempered() { received("parseUserTempered"); }
	@Implementation protected static void parseUserSetObjectId(String sObjectId) { received("parseUserSetObjectId", sObjectId); s_objectId = sObjectId; }
	@Implementation protected static String localParseUserObjectId() { received("localParseUserObjectId"); return s_objectId; }
	@Implementation protected static void parseUserSetAuthenticated() { received("parseUserSetAuthenticated"); }
	@Implementation protected static boolean localParseIsMyDataLoaded() { received("localParseIsMyDataLoaded"); return s_dataLoaded; }
	@Implementation protected static int localParseMyBestScore(int nIndex) { received("localParseMyBestScore", nIndex); return s_bestScores[nIndex]; }
	@Implementation protected static int localParseMyBestPhase() { received("localParseMyBestPhase"); return s_bestPhase; }
	/**
	 * Fixed at android; a save writes it to the row's zPlatform column.
	 */
	@Implementation protected static String localParsePlatform() { received("localParsePlatform"); return "android"; }
	/**
	 * A save appends this after a bar to a zModel the user already has, so iPhone9,1 becomes
	 * iPhone9,1|<model>.
	 */
	@Implementation protected static String localParseModel() { received("localParseModel"); return Build.MODEL; }
	/**
	 * The ISO language code of the default locale, for example en for en_US.
	 */
	@Implementation protected static String localParseLanguage() { received("localParseLanguage"); return Locale.getDefault().getLanguage(); }

	/**
	 * The update time is recorded after the flag, as parseUserSaveToServerDone(true, time), which
	 * is why tests await the prefix without the closing parenthesis.
	 */
	@Implementation protected static void parseUserSaveToServerDone(boolean bSuccess, String sUpdateTime) { received("parseUserSaveToServerDone", bSuccess, sUpdateTime); }
	@Implementation protected static void parseUserLoginDone(boolean bSuccess) { received("parseUserLoginDone", bSuccess); }
	@Implementation protected static void parseUserLogoutDone() { received("parseUserLogoutDone"); }
	@Implementation protected static void parseUserRefreshFromServerDone(boolean bSuccess) { received("parseUserRefreshFromServerDone", bSuccess); }
	@Implementation protected static void parseUserSetDataDone() { received("parseUserSetDataDone"); }
	@Implementation protected static void parseUserSetMyBestScore(int nIndex, int nScore) { received("parseUserSetMyBestScore", nIndex, nScore); s_bestScores[nIndex] = nScore; }
	/**
	 * Overwrites the local best phase, so a refresh that finds myBestPhase 9 on the server leaves
	 * s_bestPhase at 9.
	 */
	@Implementation protected static void parseUserSetMyBestPhase(int nPhase) { received("parseUserSetMyBestPhase", nPhase); s_bestPhase = nPhase; }

	@Implementation protected static String localParseUserFacebookId() { received("localParseUserFacebookId"); return s_facebookId; }
	@Implementation protected static void facebookSetIdAndName(String sId, String sName) { received("facebookSetIdAndName", sId, sName); s_facebookId = sId; }
	/**
	 * Any non-null token is recorded as <token>, so tests can await it even though the session
	 * stub makes a new random token at each login; a null token is recorded as null.
	 */
	@Implementation protected static void facebookSetAccessToken(String sAccessToken) { received("facebookSetAccessToken", sAccessToken != null ? "<token>" : null); }
	/**
	 * A failed link leaves the flag as it was: (false, true) keeps the old value, while (true,
	 * false) clears it.
	 */
	@Implementation protected static void facebookSetLinked(boolean bSuccess, boolean bLinked) { received("facebookSetLinked", bSuccess, bLinked); if (bSuccess) s_linkedToFacebook = bLinked; }
	@Implementation protected static void facebookLoginDone(boolean bSuccess) { received("facebookLoginDone", bSuccess); }
	@Implementation protected static void facebookLogoutDone(boolean bSuccess) { received("facebookLogoutDone", bSuccess); }

	@Implementation protected static void inviteSetFriend(String sId, String sName, String sUrl) { received("inviteSetFriend", sId, sName, sUrl); }
	@Implementation protected static void inviteFriendsGetDone(boolean bSuccess) { received("inviteFriendsGetDone", bSuccess); }
	@Implementation protected static void socialSetFacebookFriend(String sId, String sName) { received("socialSetFacebookFriend", sId, sName); }
	@Implementation protected static void socialParseFriendsRefreshDone() { received("socialParseFriendsRefreshDone"); }
	/**
	 * The recorded text ends with the Facebook id and score, as in
	 * socialSetParseFriend(<objectId>, 10002, 7); tests check only that ending because object ids
	 * vary.
	 */
	@Implementation protected static void socialSetParseFriend(String sObjectId, String sFacebookId, int nScore) { received("socialSetParseFriend", sObjectId, sFacebookId, nScore); }
	@Implementation protected static void socialFacebookFriendsRefreshDone() { received("socialFacebookFriendsRefreshDone"); }
	@Implementation protected static void socialMyFriendsRefreshDone(boolean bSuccess) { received("socialMyFriendsRefreshDone", bSuccess); }
	@Implementation protected static void socialSetFacebookSendRequest(String sRequestId, String sReceiverId) { received("socialSetFacebookSendRequest", sRequestId, sReceiverId); }
	@Implementation protected static void socialSetFacebookSendAllRequestsDone(boolean bSuccess) { received("socialSetFacebookSendAllRequestsDone", bSuccess); }
	/**
	 * sCreatedTime arrives as text; the test expects seconds values computed under the Asia/Tokyo
	 * default zone.
	 */
	@Implementation protected static void socialSetFacebookRetrieveRequest(String sRequestId, String sFacebookId, String sData, String sCreatedTime) { received("socialSetFacebookRetrieveRequest", sRequestId, sFacebookId, sData, sCreatedTime); }
	@Implementation protected static void socialFacebookRequestsRetrieveDone(boolean bSuccess) { received("socialFacebookRequestsRetrieveDone", bSuccess); }

	@Implementation protected static void hasInternet(boolean bOnline) { received("hasInternet", bOnline); }

	@Implementation protected static void promoSetBegin() { received("promoSetBegin"); }
	/**
	 * The seven fields are recorded in this order, so a test's pattern must follow it: name, stamp
	 * text, target, iOS app id, URL scheme, Android app id, icon URL.
	 */
	@Implementation protected static void promoSetData(String sName, String sStampText, String sTarget, String sIOSAppId, String sIOSUrlScheme, String sAndroidAppId, String sIconUrl) { received("promoSetData", sName, sStampText, sTarget, sIOSAppId, sIOSUrlScheme, sAndroidAppId, sIconUrl); }
	@Implementation protected static void promoSetEnd(boolean bSuccess) { received("promoSetEnd", bSuccess); }
}
