/*
 * Groups four public fields with no checks, so the code that fills and reads them decides their
 * values and ranges.
 */
package ralnovio.shadowsong.sb.modules.interstitial;

/**
 * Plain holder for the settings that InterstitialAd.loadConfig copies into its fields.
 */
public class InterstitialConfig {
    // 是否启用广告
    public boolean enabled;

    // 最大显示次数
    public int maxShowCount;

    // 两次广告间最小间隔
    public long minInterval;

    public String adId;
}
