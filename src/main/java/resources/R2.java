/*
 * Holds resource identifier constants grouped by resource kind in nested holder classes, plus
 * styleable attribute arrays and index constants. Every class has a private constructor and only
 * static members, so values are read as R2.Kind.name. The int fields are compile-time constants
 * that Java copies into each class that reads them, so changing a value requires rebuilding those
 * readers. Because nested classes are named String and Integer, code inside R2 that writes String
 * or Integer gets these holders, not the java.lang types.
 */
package resources;

public final class R2 {
    private R2() {
    }

    /**
     * Several of these values recur in Styleable arrays. attrValue01 is the fourth entry of
     * styleableArrayMain, attrValue03 to attrValue08 open styleableArrayFrame, and attrValue02 and
     * attrValue09 to attrValue12 appear in styleableArrayLayout.
     */
    public static final class Attr {
        private Attr() {
        }

        public static final int attrValue01 = 2130903081;
        public static final int attrValue02 = 2130903169;
        public static final int attrValue03 = 2130903171;
        public static final int attrValue04 = 2130903172;
        public static final int attrValue05 = 2130903173;
        public static final int attrValue06 = 2130903174;
        public static final int attrValue07 = 2130903175;
        public static final int attrValue08 = 2130903176;
        public static final int attrValue09 = 2130903178;
        public static final int attrValue10 = 2130903179;
        public static final int attrValue11 = 2130903180;
        public static final int attrValue12 = 2130903316;
    }

    /**
     * The four values are not contiguous, so none can be derived from another by an offset.
     */
    public static final class Bool {
        private Bool() {
        }

        public static final int boolValue01 = 2131034186;
        public static final int boolValue02 = 2131034187;
        public static final int boolValue03 = 2131034197;
        public static final int boolValue04 = 2131034199;
    }

    /**
     * colorValue01 to 07 and colorValue08 to 22 form two runs of consecutive values, but no code
     * here depends on that.
     */
    public static final class Color {
        private Color() {
        }

        public static final int colorValue01 = 2131099729;
        public static final int colorValue02 = 2131099730;
        public static final int colorValue03 = 2131099731;
        public static final int colorValue04 = 2131099732;
        public static final int colorValue05 = 2131099733;
        public static final int colorValue06 = 2131099734;
        public static final int colorValue07 = 2131099735;
        public static final int colorValue08 = 2131099752;
        public static final int colorValue09 = 2131099753;
        public static final int colorValue10 = 2131099754;
        public static final int colorValue11 = 2131099755;
        public static final int colorValue12 = 2131099756;
        public static final int colorValue13 = 2131099757;
        public static final int colorValue14 = 2131099758;
        public static final int colorValue15 = 2131099759;
        public static final int colorValue16 = 2131099760;
        public static final int colorValue17 = 2131099761;
        public static final int colorValue18 = 2131099762;
        public static final int colorValue19 = 2131099763;
        public static final int colorValue20 = 2131099764;
        public static final int colorValue21 = 2131099765;
        public static final int colorValue22 = 2131099766;
    }

    /**
     * Twelve consecutive values; refer to each by name rather than by an offset from dimenValue01.
     */
    public static final class Dimen {
        private Dimen() {
        }

        public static final int dimenValue01 = 2131165417;
        public static final int dimenValue02 = 2131165418;
        public static final int dimenValue03 = 2131165419;
        public static final int dimenValue04 = 2131165420;
        public static final int dimenValue05 = 2131165421;
        public static final int dimenValue06 = 2131165422;
        public static final int dimenValue07 = 2131165423;
        public static final int dimenValue08 = 2131165424;
        public static final int dimenValue09 = 2131165425;
        public static final int dimenValue10 = 2131165426;
        public static final int dimenValue11 = 2131165427;
        public static final int dimenValue12 = 2131165428;
    }

    /**
     * Numbering does not follow value order: idValue01 and idValue02 are larger than every later
     * entry, so sort or search by value, not by name.
     */
    public static final class Id {
        private Id() {
        }

        public static final int idValue01 = 2131231019;
        public static final int idValue02 = 2131231020;
        public static final int idValue03 = 2131230768;
        public static final int idValue04 = 2131230770;
        public static final int idValue05 = 2131230771;
        public static final int idValue06 = 2131230777;
        public static final int idValue07 = 2131230778;
        public static final int idValue08 = 2131230783;
        public static final int idValue09 = 2131230785;
        public static final int idValue10 = 2131230897;
        public static final int idValue11 = 2131230914;
        public static final int idValue12 = 2131230925;
        public static final int idValue13 = 2131230926;
        public static final int idValue14 = 2131230933;
        public static final int idValue15 = 2131230934;
        public static final int idValue16 = 2131230940;
        public static final int idValue17 = 2131230941;
        public static final int idValue18 = 2131230956;
        public static final int idValue19 = 2131230957;
        public static final int idValue20 = 2131230958;
        public static final int idValue21 = 2131230959;
        public static final int idValue22 = 2131230966;
        public static final int idValue23 = 2131230967;
        public static final int idValue24 = 2131231006;
        public static final int idValue25 = 2131231007;
        public static final int idValue26 = 2131231008;
        public static final int idValue27 = 2131231010;
        public static final int idValue28 = 2131231011;
    }

    /**
     * Named Integer, so inside R2 it hides java.lang.Integer; elsewhere refer to it as R2.Integer.
     */
    public static final class Integer {
        private Integer() {
        }

        public static final int integerValue01 = 2131296260;
    }

    public static final class Layout {
        private Layout() {
        }

        public static final int layoutValue01 = 2131427368;
        public static final int layoutValue02 = 2131427369;
        public static final int layoutValue03 = 2131427370;
        public static final int layoutValue04 = 2131427371;
        public static final int layoutValue05 = 2131427372;
        public static final int layoutValue06 = 2131427373;
    }

    public static final class Menu {
        private Menu() {
        }

        public static final int menuValue01 = 2131493016;
    }

    /**
     * Named String, so within R2 the simple name String means this class, and a text field added
     * to R2 would need java.lang.String spelled out.
     */
    public static final class String {
        private String() {
        }

        public static final int stringValue01 = 2131558639;
        public static final int stringValue02 = 2131558640;
        public static final int stringValue03 = 2131558641;
        public static final int stringValue04 = 2131558642;
        public static final int stringValue05 = 2131558643;
        public static final int stringValue06 = 2131558751;
        public static final int stringValue07 = 2131558752;
    }

    /**
     * Each int[] lists attribute ids in a fixed order. The index constants are plain ints, and
     * nothing here ties one to a particular array. Check an index against the array's length
     * before use: Main has 5 entries, Frame 7, Layout 10, Text 12 and Button 2.
     */
    public static final class Styleable {
        private Styleable() {
        }

        /**
         * The fourth entry equals Attr.attrValue01. The last entry and the first three have no
         * Attr field here.
         */
        public static final int[] styleableArrayMain = {16843173, 16843551, 16844359, 2130903081, 2130903196};
        /**
         * Indices A to F count 0 to 5 and G to L continue with 6 to 11, while the later groups
         * restart at 0.
         */
        public static final int styleableIndexA = 0;
        public static final int styleableIndexB = 1;
        public static final int styleableIndexC = 2;
        public static final int styleableIndexD = 3;
        public static final int styleableIndexE = 4;
        public static final int styleableIndexF = 5;
        /**
         * Seven entries. The last, 2130903177, lies between attrValue08 and attrValue09 and has no
         * Attr field.
         */
        public static final int[] styleableArrayFrame = {2130903171, 2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177};
        public static final int styleableIndexG = 6;
        public static final int styleableIndexH = 7;
        public static final int styleableIndexI = 8;
        public static final int styleableIndexJ = 9;
        public static final int styleableIndexK = 10;
        public static final int styleableIndexL = 11;
        /**
         * Five leading entries have no Attr field; attrValue02 and attrValue09 to attrValue12
         * follow in that order.
         */
        public static final int[] styleableArrayLayout = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903169, 2130903178, 2130903179, 2130903180, 2130903316};
        public static final int styleableIndexN = 0;
        public static final int styleableIndexO = 1;
        /**
         * Twelve entries, none of which matches an Attr field in R2.
         */
        public static final int[] styleableArrayText = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int styleableIndexb = 0;
        public static final int styleableIndexc = 1;
        public static final int styleableIndexd = 2;
        public static final int styleableIndexe = 3;
        public static final int styleableIndexf = 4;
        /**
         * Its first entry equals the first entry of styleableArrayMain.
         */
        public static final int[] styleableArrayButton = {16843173, 16844052};
        /**
         * Indices h to n count 0 to 6, and p to y count 0 to 9.
         */
        public static final int styleableIndexh = 0;
        public static final int styleableIndexi = 1;
        public static final int styleableIndexj = 2;
        public static final int styleableIndexk = 3;
        public static final int styleableIndexl = 4;
        public static final int styleableIndexm = 5;
        public static final int styleableIndexn = 6;
        public static final int styleableIndexp = 0;
        public static final int styleableIndexq = 1;
        public static final int styleableIndexr = 2;
        public static final int styleableIndexs = 3;
        public static final int styleableIndext = 4;
        public static final int styleableIndexu = 5;
        public static final int styleableIndexv = 6;
        public static final int styleableIndexw = 7;
        public static final int styleableIndexx = 8;
        public static final int styleableIndexy = 9;
    }
}
