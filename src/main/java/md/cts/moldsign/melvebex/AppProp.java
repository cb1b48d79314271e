package md.cts.moldsign.melvebex;

import java.util.Properties;

/**
 * Application properties.
 */
public final class AppProp {

    /**
     * Created lazily by the first setStr or getStr call and shared by the whole application.
     */
    private static Properties prop = null;

    /**
     * Private constructor.
     */
    private AppProp() {

    }

    /**
     * Adds the specified keyword in the map.
     *
     * @param key key
     * @param value value
     */
    public static void setStr(final String key, final String value) {
        if (prop == null) {
            prop = new Properties();
        }
        prop.setProperty(key, value);
    }

    /**
     * Obtains the string value of the specified key.
     *
     * @param key key
     * @return obtained value
     */
    public static String getStr(final String key) {
        if (prop == null) {
            prop = new Properties();
        }
        // Returns null when the key was never set.
        return prop.getProperty(key);
    }

    /**
     * Adds the specified keyword in the map.
     *
     * @param key key
     * @param value value
     */
    public static void setInt(final String key, final Integer value) {
        // A null value throws NullPointerException here.
        setStr(key, value.toString());
    }

    /**
     * Obtains the value as int.
     *
     * @param key key
     * @return obtained value
     */
    public static Integer getInt(final String key) {
        // Returns null when the key is absent, since parsing null fails, or when the text is not a
        // whole number in int range.
        try {
            return Integer.parseInt(getStr(key));
        } catch (Exception ex) {
            return null;
        }
    }
}
