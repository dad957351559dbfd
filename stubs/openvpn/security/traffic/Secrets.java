/*
 * Each getter ignores its packageName argument and returns a fixed string built from its own short
 * tag, so the value never depends on the name passed in.
 */
package openvpn.security.traffic;

/**
 * Stand-in for the generated holder of the app's hidden values. Every getter returns a placeholder
 * of its own, distinct per getter; nothing is decoded and no real secret is held. The app and the
 * config server stand-in share it, so both derive the same keys.
 */
public class Secrets {
    private static String placeholder(String name, String packageName) {
        return "placeholder-" + name;
    }

    public String get0907a9e8d3d05cafbb0ed6e92b26a932(String packageName) {
        return placeholder("0907a9e8", packageName);
    }

    public String get0cd0ec5955f325c7587f7bda4554bcd6(String packageName) {
        return placeholder("0cd0ec59", packageName);
    }

    public String get16498eb79686a2dc2c552b15c2c1f7a0(String packageName) {
        return placeholder("16498eb7", packageName);
    }

    public String get294ef20e05970de0c3cecab7e7456f65(String packageName) {
        return placeholder("294ef20e", packageName);
    }

    public String get4b01a51dee9e3a205824aea188bb4a02(String packageName) {
        return placeholder("4b01a51d", packageName);
    }

    public String get4c0a51c7cda8932593d21e274efd1dff(String packageName) {
        return placeholder("4c0a51c7", packageName);
    }

    public String get5c61c34891ec5879f6d658a16cf14e99(String packageName) {
        return placeholder("5c61c348", packageName);
    }

    public String get6bc7738a0c8132416105ddef25ae2a62(String packageName) {
        return placeholder("6bc7738a", packageName);
    }

    public String get6cf9409a3d91e55057d28a9114b6747a(String packageName) {
        return placeholder("6cf9409a", packageName);
    }

    public String get92a03cf1fe62000e7ec664610003135c(String packageName) {
        return placeholder("92a03cf1", packageName);
    }

    public String getb65b9f0ca59ce4652474c1aa7e0f15ba(String packageName) {
        return placeholder("b65b9f0c", packageName);
    }

    public String getc5c3b6f1606c45e7462a4fb4babec5f1(String packageName) {
        return placeholder("c5c3b6f1", packageName);
    }

    public String getf592b0b72720d22def62f7f174831e74(String packageName) {
        return placeholder("f592b0b7", packageName);
    }

    public String getfb39e04e45558c0481b428be4277f04c(String packageName) {
        return placeholder("fb39e04e", packageName);
    }

    public String getfc96fdf7c6c6fa130dfdbc406b26e68a(String packageName) {
        return placeholder("fc96fdf7", packageName);
    }

    public String getfe85113606297a309881305f512359e7(String packageName) {
        return placeholder("fe851136", packageName);
    }
}
