package com.game.iesdk;

/**
 * Channel settings read by SdkTool and AdTool. The values are placeholders to be replaced with the
 * ones the vivo channel assigns to the game.
 */
public class Constant {
    public static String InterstitialId = "interstitial-placeholder";
    public static String RewardId = "reward-placeholder";
    public static String NativeId = "native-placeholder";
    public static String BannerId = "banner-placeholder";

    public static String SoftName = "Example Game";
    public static String SoftNum = "SR-0000000";
    public static String CompanyName = "example-company";
    public static String CompanyEmail = "support@example.com";
    /**
     * The tests expect GetChannel and apkChannel to return exactly "vivo".
     */
    public static String Channel = "vivo";
    // ShowPrivacy appends CompanyName + "/privacy.html?email=" + CompanyEmail.
    public static String PrivacyUrl = "https://www.example.com/";
}
