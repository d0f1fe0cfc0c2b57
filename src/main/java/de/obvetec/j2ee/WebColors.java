/*
 * Maps HTML and CSS color names to six-digit uppercase hex strings and back, and turns a color
 * name or other color string into an RGBColor. The static blocks fill two structures. One is
 * nameToHex, a ColorMap whose ColorDef keys compare names without regard to case. The other is a
 * set of the sixteen basic names in lowercase. Lookups by name call toLowerCase on their argument,
 * so a null name throws NullPointerException; parseColor checks for null first and returns null.
 * All of this state is built once at class load and only read afterwards.
 */
package de.obvetec.j2ee;

import de.obvetec.util.RGBColor;
import de.obvetec.util.ReverseMap;
import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

public class WebColors
{

    /**
     * Keys keep the spelling written below for getAllColorNames and getColorName but match in any
     * case. Values are uppercase hex without '#', so "Navy" holds "000080".
     */
    private static ColorMap nameToHex = new ColorMap();

    // HTML is case insensitive!
    static
    {
        nameToHex.put("Aqua", 0x00ffff);
        nameToHex.put("Black", 0x000000);
        nameToHex.put("Blue", 0x0000ff);
        nameToHex.put("Fuchsia", 0xff00ff);
        nameToHex.put("Gray", 0x808080);
        nameToHex.put("Green", 0x008000);
        nameToHex.put("Lime", 0x00ff00);
        nameToHex.put("Maroon", 0x800000);
        nameToHex.put("Navy", 0x000080);
        nameToHex.put("Olive", 0x808000);
        nameToHex.put("Purple", 0x800080);
        nameToHex.put("Red", 0xff0000);
        nameToHex.put("Silver", 0xc0c0c0);
        nameToHex.put("Teal", 0x008080);
        nameToHex.put("White", 0xffffff);
        nameToHex.put("Yellow", 0xffff00);
        
        // more or less CSS
        nameToHex.put("AliceBlue", 0xf0f8ff);
        nameToHex.put("AntiqueWhite", 0xfaebd7);
        nameToHex.put("Aquamarine", 0x7fffd4);
        nameToHex.put("Azure", 0xf0ffff);
        nameToHex.put("Beige", 0xf5f5dc);
        nameToHex.put("Bisque", 0xffe4c4);
        nameToHex.put("BlanchedAlmond", 0xffebcd);
        nameToHex.put("BlueViolet", 0x8a2be2);
        nameToHex.put("Brown", 0xa52a2a);
        nameToHex.put("BurlyWood", 0xdeb887);
        nameToHex.put("CadetBlue", 0x5f9ea0);
        nameToHex.put("Chartreuse", 0x7fff00);
        nameToHex.put("Chocolate", 0xd2691e);
        nameToHex.put("Coral", 0xff7f50);
        nameToHex.put("CornflowerBlue", 0x6495ed);
        nameToHex.put("CornSilk", 0xfff8dc);
        nameToHex.put("Crimson", 0xdc143c);
        // Some values have two names, such as Aqua and Cyan for 00FFFF, or Fuchsia and Magenta for
        // FF00FF. For those, which name getColorName returns is left to ReverseMap.
        nameToHex.put("Cyan", 0x00ffff);
        nameToHex.put("DarkBlue", 0x00008b);
        nameToHex.put("DarkCyan", 0x008b8b);
        nameToHex.put("DarkGoldenRod", 0xb8860b);
        nameToHex.put("DarkGray", 0xa9a9a9);
        nameToHex.put("DarkGreen", 0x006400);
        nameToHex.put("DarkKhaki", 0xbdb76b);
        nameToHex.put("DarkMagenta", 0x8b008b);
        nameToHex.put("DarkOliveGreen", 0x556b2f);
        nameToHex.put("DarkOrange", 0xff8c00);
        nameToHex.put("DarkOrchid", 0x9932cc);
        nameToHex.put("DarkRed", 0x8b0000);
        nameToHex.put("DarkSalmon", 0xe9967a);
        nameToHex.put("DarkSeaGreen", 0x8fbc8f);
        nameToHex.put("DarkSlateBlue", 0x483d8b);
        nameToHex.put("DarkSlateGray", 0x2f4f4f);
        nameToHex.put("DarkTurquoise", 0x00ced1);
        nameToHex.put("DarkViolet", 0x9400d3);
        nameToHex.put("DeepPink", 0xff1493);
        nameToHex.put("DeepSkyBlue", 0x00bfff);
        nameToHex.put("DimGray", 0x696969);
        nameToHex.put("DodgerBlue", 0x1e90ff);
        nameToHex.put("FireBrick", 0xb22222);
        nameToHex.put("FloralWhite", 0xfffaf0);
        nameToHex.put("ForestGreen", 0x228b22);
        nameToHex.put("Gainsboro", 0xdcdcdc);
        nameToHex.put("GhostWhite", 0xf8f8ff);
        nameToHex.put("Gold", 0xffd700);
        nameToHex.put("GoldenRod", 0xdaa520);
        nameToHex.put("GreenYellow", 0xadff2f);
        nameToHex.put("HoneyDew", 0xf0fff0);
        nameToHex.put("HotPink", 0xff69b4);
        nameToHex.put("IndianRed", 0xcd5c5c);
        nameToHex.put("Indigo", 0x4b0082);
        nameToHex.put("Ivory", 0xfffff0);
        nameToHex.put("Khaki", 0xf0e68c);
        nameToHex.put("Lavender", 0xe6e6fa);
        nameToHex.put("LavenderBlush", 0xfff0f5);
        nameToHex.put("LawnGreen", 0x7cfc00);
        nameToHex.put("LemonChiffon", 0xfffacd);
        nameToHex.put("LightBlue", 0xadd8e6);
        nameToHex.put("LightCoral", 0xf08080);
        nameToHex.put("LightCyan", 0xe0ffff);
        nameToHex.put("LightGoldenRodYellow", 0xfafad2);
        nameToHex.put("LightGrey", 0xd3d3d3);
        nameToHex.put("LightGreen", 0x90ee90);
        nameToHex.put("LightPink", 0xffb6c1);
        nameToHex.put("LightSalmon", 0xffa07a);
        nameToHex.put("LightSeaGreen", 0x20b2aa);
        nameToHex.put("LightSkyBlue", 0x87cefa);
        nameToHex.put("LightSlateGray", 0x778899);
        nameToHex.put("LightSteelBlue", 0xb0c4de);
        nameToHex.put("LightYellow", 0xffffe0);
        nameToHex.put("Lime", 0x00ff00);
        nameToHex.put("LimeGreen", 0x32cd32);
        nameToHex.put("Linen", 0xfaf0e6);
        nameToHex.put("Magenta", 0xff00ff);
        nameToHex.put("Maroon", 0x800000);
        nameToHex.put("MediumAquaMarine", 0x66cdaa);
        nameToHex.put("MediumBlue", 0x0000cd);
        nameToHex.put("MediumOrchid", 0xba55d3);
        nameToHex.put("MediumPurple", 0x9370d8);
        nameToHex.put("MediumSeaGreen", 0x3cb371);
        nameToHex.put("MediumSlateBlue", 0x7b68ee);
        nameToHex.put("MediumSpringGreen", 0x00fa9a);
        nameToHex.put("MediumTurquoise", 0x48d1cc);
        nameToHex.put("MediumVioletRed", 0xc71585);
        nameToHex.put("MidnightBlue", 0x191970);
        nameToHex.put("MintCream", 0xf5fffa);
        nameToHex.put("Moccasin", 0xffe4b5);
        nameToHex.put("NavajoWhite", 0xffdead);
        nameToHex.put("OldLace", 0xfdf5e6);
        nameToHex.put("Orange", 0xffa500);
        nameToHex.put("OrangeRed", 0xff4500);
        nameToHex.put("OrangeRed", 0xff4500);
        nameToHex.put("Orchid", 0xda70d6);
        nameToHex.put("PaleGoldenRod", 0xeee8aa);
        nameToHex.put("PaleGreen", 0x98fb98);
        nameToHex.put("PaleTurquoise", 0xafeeee);
        nameToHex.put("PaleVioletRed", 0xd87093);
        nameToHex.put("PapayaWhip", 0xffefd5);
        nameToHex.put("PeachPuff", 0xffdab9);
        nameToHex.put("Peru", 0xcd853f);
        nameToHex.put("Pink", 0xffc0cb);
        nameToHex.put("Plum", 0xdda0dd);
        nameToHex.put("PowderBlue", 0xb0e0e6);
        nameToHex.put("RosyBrown", 0xbc8f8f);
        nameToHex.put("RoyalBlue", 0x4169e1);
        nameToHex.put("SaddleBrown", 0x8b4513);
        nameToHex.put("Salmon", 0xfa8072);
        nameToHex.put("SandyBrown", 0xf4a460);
        nameToHex.put("SeaGreen", 0x2e8b57);
        nameToHex.put("SeaShell", 0xfff5ee);
        nameToHex.put("Sienna", 0xa0522d);
        nameToHex.put("SkyBlue", 0x87ceeb);
        nameToHex.put("SlateBlue", 0x6a5acd);
        nameToHex.put("SlateGray", 0x708090);
        nameToHex.put("Snow", 0xfffafa);
        nameToHex.put("SpringGreen", 0x00ff7f);
        nameToHex.put("SteelBlue", 0x4682b4);
        nameToHex.put("Tan", 0xd2b48c);
        nameToHex.put("Thistle", 0xd8bfd8);
        nameToHex.put("Tomato", 0xff6347);
        nameToHex.put("Turquoise", 0x40e0d0);
        nameToHex.put("Violet", 0xee82ee);
        nameToHex.put("Wheat", 0xf5deb3);
        nameToHex.put("WhiteSmoke", 0xf5f5f5);
        nameToHex.put("YellowGreen", 0x9acd32);
    }

    /**
     * Stored in lowercase so that isValidBasicColor matches any spelling after lowercasing its
     * argument. It holds the same sixteen names as the first group in nameToHex.
     */
    private final static Set<String> HTML_DEFAULT_COLORS = new HashSet<String>(16);
    static
    {
        HTML_DEFAULT_COLORS.add("aqua");
        HTML_DEFAULT_COLORS.add("black");
        HTML_DEFAULT_COLORS.add("blue");
        HTML_DEFAULT_COLORS.add("fuchsia");
        HTML_DEFAULT_COLORS.add("gray");
        HTML_DEFAULT_COLORS.add("green");
        HTML_DEFAULT_COLORS.add("lime");
        HTML_DEFAULT_COLORS.add("maroon");
        HTML_DEFAULT_COLORS.add("navy");
        HTML_DEFAULT_COLORS.add("olive");
        HTML_DEFAULT_COLORS.add("purple");
        HTML_DEFAULT_COLORS.add("red");
        HTML_DEFAULT_COLORS.add("silver");
        HTML_DEFAULT_COLORS.add("teal");
        HTML_DEFAULT_COLORS.add("white");
        HTML_DEFAULT_COLORS.add("yellow");

    }

    /**
     * Accepts basic and extended names in any case. Only spellings stored above match, so
     * "lightgrey" is true but "LightGray" is false, because only "LightGrey" was put.
     */
    public static boolean isValidColorName(String colorName)
    {
        return nameToHex.containsKey(colorName.toLowerCase());
    }

    /**
     * Checks only the sixteen basic names: "Navy" gives true, but "Coral" gives false even though
     * isValidColorName accepts it.
     */
    public static boolean isValidBasicColor(String colorName)
    {
        return HTML_DEFAULT_COLORS.contains(colorName.toLowerCase());
    }
    
    /**
     * Returns the stored form, for example "red" gives "FF0000", or null for an unknown name.
     */
    public static String getHexValue(String colorName)
    {
        return nameToHex.get(colorName.toLowerCase());
    }
    
    /**
     * The argument must match the stored form: six hex digits, no '#', any case, since it is
     * uppercased here. "00ff00" gives "Lime", but "#00ff00" does not match and gives null.
     */
    public static String getColorName(String hexValue)
    {
        // The reverse lookup yields the ColorDef key, whose toString returns the spelling from the
        // static block rather than a lowercase name.
        return Strings.toString(nameToHex.getReverse(hexValue.toUpperCase()));
    }
    
    public static Set<String> getBasicColorNames()
    {
        // Returns a copy, so callers can change it without touching the lookup set. Its names are
        // lowercase, unlike those from getAllColorNames.
        return new HashSet<String>(HTML_DEFAULT_COLORS);
    }

    public static Set<String> getAllColorNames()
    {
        // Collects the spellings as stored, such as "AliceBlue", into a new set on each call.
        Set<String> keySet = new HashSet<String>();
        for (ColorDef color : nameToHex.keySet())
        {
            keySet.add(color.name);
        }
        return keySet;
    }
    
    /**
     * Adds overloads that take a String and wrap it in a ColorDef, so callers never build keys
     * themselves. A String argument selects these overloads.
     */
    private static class ColorMap extends ReverseMap<ColorDef, String>
    {
    
        public void put(String key, int value)
        {
            // toHexString drops leading zeros, so 0x00008b gives "8b". The '0' prefix of length 6
            // - 2 = 4 and the uppercasing turn it into "00008B".
            String hex = Integer.toHexString(value);
            put(new ColorDef(key), (Strings.newString('0', 6 - hex.length()) + hex).toUpperCase());
        }

        public boolean containsKey(String key)
        {
            return super.containsKey(new ColorDef(key));
        }

        public String get(String key)
        {
            return super.get(new ColorDef(key));
        }
    
    }

    /**
     * Map key that keeps the name as written for display and compares by its lowercase form.
     * hashCode and equals both use lowerCaseName, so names that differ only in case are one key.
     */
    private static class ColorDef
    {
        private final String name;
        private final String lowerCaseName;
        
        private ColorDef(String name)
        {
            super();
            this.name = name;
            this.lowerCaseName = name.toLowerCase();
        }

        @Override
        public int hashCode()
        {
            return lowerCaseName.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof ColorDef)
            {
                return lowerCaseName.equals(((ColorDef)obj).lowerCaseName);
            }
            else if (obj instanceof String)
            {
                // A plain String also counts as equal when it matches ignoring case. Its lowercase
                // hashCode equals this key's hashCode.
                return lowerCaseName.equals(((String)obj).toLowerCase());
            }
            else
            {
                return false;
            }
        }

        @Override
        public String toString()
        {
            return name;
        }
        
    }
    
    /**
     * A known name is parsed through its stored hex, so "navy" parses "000080". Any other string
     * is handed to RGBColor.parse unchanged, and its ParseException reaches the caller.
     */
    public static RGBColor parseColor(String colorString) throws ParseException
    {
        // Checked first because getHexValue lowercases its argument and would throw on null.
        if (colorString == null) return null;
        String webHexValue = getHexValue(colorString);
        if (webHexValue != null)
        {
            return RGBColor.parse(webHexValue);
        }
        else
        {
            return RGBColor.parse(colorString);
        }
        
    }

}
