package com.jetbrains.codeWithMe.model;

/**
 * Static helpers that bundle a fixed list of values into a fresh Object array, one element per
 * parameter and in parameter order. Each call allocates a new array, so callers may change the
 * result without touching anyone else's copy.
 */
public class ArgPacker {

    private static final Object[] cachedRefs;
    private static final String[] decodedStrings;
    private static final String[] encodedNames;
    private static final String[] decodedStrings2;

    /**
     * Primitive parameters are autoboxed by their declared type, not by the caller's argument
     * type. The byte here is stored as a Byte, and likewise char becomes Character, long becomes
     * Long and boolean becomes Boolean. A char passed where an int is declared widens first and is
     * stored as an Integer, so the element's runtime class follows the chosen overload.
     */
    public static Object[] pack(Object first, byte second) {
        return new Object[]{first, second};
    }

    public static Object[] pack(char first, char second, byte third, Object fourth, int fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    public static Object[] pack(char first, char second, Object third, int fourth, boolean fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    public static Object[] pack(Object first, long second, int third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * Overloads with the same arity differ only in their primitive types and their order. The
     * element types in the result therefore depend on which overload the compiler picks, and a
     * cast at the call site can change it.
     */
    public static Object[] packArgs(Object first, char second, int third, int fourth, char fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    public static Object[] pack(char first, char second, int third, Object fourth, int fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * This overload and the next two take the same three types in different orders. Swapping the
     * arguments at a call site selects a different overload and also reorders the array, so
     * readers of the array must expect the same positions.
     */
    public static Object[] pack(int first, Object second, long third) {
        return new Object[]{first, second, third};
    }

    public static Object[] pack(int first, long second, Object third) {
        return new Object[]{first, second, third};
    }

    public static Object[] pack(long first, int second, Object third) {
        return new Object[]{first, second, third};
    }

    public static Object[] pack(Object first, Object second, Object third, char fourth, char fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    public static Object[] pack(int first, Object second, Object third) {
        return new Object[]{first, second, third};
    }

    public static Object[] packArgs(Object first, char second, char third, int fourth, Object fifth, boolean sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    public static Object[] pack(Object first, int second, int third) {
        return new Object[]{first, second, third};
    }

    public static Object[] packArgs(Object first, char second, char third, int fourth, int fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    public static Object[] pack(long first, Object second, int third) {
        return new Object[]{first, second, third};
    }

    /**
     * Calling pack with two int arguments does not compile. Both this overload and pack(int, long)
     * accept them by widening, and neither is more specific, so one argument must be cast to long
     * to choose.
     */
    public static Object[] pack(long first, int second) {
        return new Object[]{first, second};
    }

    public static Object[] pack(int first, long second) {
        return new Object[]{first, second};
    }

    public static Object[] pack(boolean first, long second, boolean third) {
        return new Object[]{first, second, third};
    }

    public static Object[] packArgs(int first, char second, Object third, int fourth, char fifth, Object sixth, int seventh, int eighth) {
        return new Object[]{first, second, third, fourth, fifth, sixth, seventh, eighth};
    }

    public static Object[] packArgs(long first, int second, int third, int fourth, Object fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    public static Object[] packArgs(long first, int second, Object third, Object fourth, Object fifth, int sixth, Object seventh) {
        return new Object[]{first, second, third, fourth, fifth, sixth, seventh};
    }

    public static Object[] packArgs(int first, Object second, Object third, Object fourth, long fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    public static Object[] pack(char first, char second, int third, int fourth, int fifth, Object sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    public static Object[] packArgs(int first, int second, Object third, Object fourth, long fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    public static Object[] packArgs(int first, long second, Object third, int fourth, Object fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    public static Object[] pack(long first, int second, Object third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(Object first, boolean second) {
        return new Object[]{first, second};
    }

    public static Object[] pack(int first, int second, long third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(int first, int second, int third, Object fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(char first, char second, int third, char fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(Object first, Object second, int third, long fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(char first, char second, Object third, boolean fourth, int fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * Three int arguments bind to pack(int, int, int) instead, because it needs no widening. This
     * overload is chosen only when the first argument is already a long, and then the first
     * element is a Long.
     */
    public static Object[] pack(long first, int second, int third) {
        return new Object[]{first, second, third};
    }

    public static Object[] pack(char first, long second) {
        return new Object[]{first, second};
    }

    public static Object[] pack(char first, boolean second, char third, int fourth, int fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    public static Object[] pack(boolean first, int second, long third, Object fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(Object first, long second, long third) {
        return new Object[]{first, second, third};
    }

    public static Object[] pack(int first, Object second, int third) {
        return new Object[]{first, second, third};
    }

    public static Object[] pack(char first, char second, int third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(Object first, int second, long third) {
        return new Object[]{first, second, third};
    }

    public static Object[] pack(long first, Object second, Object third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(long first, Object second, byte third) {
        return new Object[]{first, second, third};
    }

    public static Object[] pack(boolean first, long second, int third, Object fourth, int fifth, int sixth, byte seventh) {
        return new Object[]{first, second, third, fourth, fifth, sixth, seventh};
    }

    public static Object[] pack(boolean first, long second, int third) {
        return new Object[]{first, second, third};
    }

    public static Object[] pack(char first, byte second, char third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(long first, char second, char third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(char first, Object second, int third, char fourth, int fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * Exact int matches win here, so int-typed arguments produce three Integer elements. Char
     * arguments also land here after widening and are stored as Integer, not Character.
     */
    public static Object[] pack(int first, int second, int third) {
        return new Object[]{first, second, third};
    }

    public static Object[] pack(long first, Object second, int third, Object fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] pack(long first, Object second, long third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    public static Object[] packArgs(Object first, int second, char third, int fourth, char fifth, int sixth, Object seventh) {
        return new Object[]{first, second, third, fourth, fifth, sixth, seventh};
    }

    public static Object[] pack(char first, char second, int third, Object fourth, int fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    public static Object[] packArgs(Object first, int second, int third, long fourth, Object fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    public static Object[] pack(char first, char second, int third, Object fourth, char fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    public static Object[] pack(int first, Object second, Object third, Object fourth) {
        return new Object[]{first, second, third, fourth};
    }

    // Decodes the encoded string at the given slot once and caches the interned result.
    private static String decrypt(int index, int seed) {
        // The XOR with -220 and the 16-bit mask map any index to a slot in 0..65535. For example,
        // index -220 maps to slot 0 and index -219 maps to slot 1. Both arrays must be long enough
        // for the resulting slot, or the lookup throws ArrayIndexOutOfBoundsException.
        int slot = index ^ -220;
        slot &= 65535;
        // Only the first call for a slot decodes, and every later call returns the cached string
        // whatever seed it passes. The seed of the first call therefore fixes the cached value for
        // that slot. The check is not synchronized, so two threads may both decode the same slot
        // and the last write wins.
        if (decodedStrings2[slot] == null) {
            // An empty encoded string fails at chars[0] with ArrayIndexOutOfBoundsException,
            // because the first character is read before any length check.
            char[] chars = encodedNames[slot].toCharArray();
            int key;
            // The low byte of the first encoded character picks the table key, so only values
            // 0..255 can reach this switch. The first character is also decoded itself at position
            // 0 below, which means the table entry and the first output character come from the
            // same input char.
            switch (chars[0] & 255) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 220;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 145;
                    break;
                case 4:
                    key = 172;
                    break;
                case 5:
                    key = 147;
                    break;
                case 6:
                    key = 182;
                    break;
                case 7:
                    key = 167;
                    break;
                case 8:
                    key = 196;
                    break;
                case 9:
                    key = 136;
                    break;
                case 10:
                    key = 251;
                    break;
                case 11:
                    key = 120;
                    break;
                case 12:
                    key = 123;
                    break;
                case 13:
                    key = 128;
                    break;
                case 14:
                    key = 121;
                    break;
                case 15:
                    key = 214;
                    break;
                case 16:
                    key = 151;
                    break;
                case 17:
                    key = 189;
                    break;
                case 18:
                    key = 29;
                    break;
                case 19:
                    key = 219;
                    break;
                case 20:
                    key = 125;
                    break;
                case 21:
                    key = 170;
                    break;
                case 22:
                    key = 94;
                    break;
                case 23:
                    key = 65;
                    break;
                case 24:
                    key = 180;
                    break;
                case 25:
                    key = 138;
                    break;
                case 26:
                    key = 232;
                    break;
                case 27:
                    key = 7;
                    break;
                case 28:
                    key = 81;
                    break;
                case 29:
                    key = 3;
                    break;
                case 30:
                    key = 90;
                    break;
                case 31:
                    key = 13;
                    break;
                case 32:
                    key = 155;
                    break;
                case 33:
                    key = 206;
                    break;
                case 34:
                    key = 173;
                    break;
                case 35:
                    key = 21;
                    break;
                case 36:
                    key = 117;
                    break;
                case 37:
                    key = 169;
                    break;
                case 38:
                    key = 153;
                    break;
                case 39:
                    key = 159;
                    break;
                case 40:
                    key = 238;
                    break;
                case 41:
                    key = 26;
                    break;
                case 42:
                    key = 67;
                    break;
                case 43:
                    key = 31;
                    break;
                case 44:
                    key = 215;
                    break;
                case 45:
                    key = 109;
                    break;
                case 46:
                    key = 104;
                    break;
                case 47:
                    key = 68;
                    break;
                case 48:
                    key = 102;
                    break;
                case 49:
                    key = 25;
                    break;
                case 50:
                    key = 0;
                    break;
                case 51:
                    key = 242;
                    break;
                case 52:
                    key = 161;
                    break;
                case 53:
                    key = 227;
                    break;
                case 54:
                    key = 129;
                    break;
                case 55:
                    key = 14;
                    break;
                case 56:
                    key = 132;
                    break;
                case 57:
                    key = 95;
                    break;
                case 58:
                    key = 106;
                    break;
                case 59:
                    key = 98;
                    break;
                case 60:
                    key = 69;
                    break;
                case 61:
                    key = 19;
                    break;
                case 62:
                    key = 38;
                    break;
                case 63:
                    key = 84;
                    break;
                case 64:
                    key = 199;
                    break;
                case 65:
                    key = 115;
                    break;
                case 66:
                    key = 168;
                    break;
                case 67:
                    key = 186;
                    break;
                case 68:
                    key = 205;
                    break;
                case 69:
                    key = 5;
                    break;
                case 70:
                    key = 245;
                    break;
                case 71:
                    key = 184;
                    break;
                case 72:
                    key = 139;
                    break;
                case 73:
                    key = 108;
                    break;
                case 74:
                    key = 87;
                    break;
                case 75:
                    key = 55;
                    break;
                case 76:
                    key = 17;
                    break;
                case 77:
                    key = 71;
                    break;
                case 78:
                    key = 72;
                    break;
                case 79:
                    key = 83;
                    break;
                case 80:
                    key = 255;
                    break;
                case 81:
                    key = 11;
                    break;
                case 82:
                    key = 41;
                    break;
                case 83:
                    key = 77;
                    break;
                case 84:
                    key = 76;
                    break;
                case 85:
                    key = 61;
                    break;
                case 86:
                    key = 226;
                    break;
                case 87:
                    key = 113;
                    break;
                case 88:
                    key = 27;
                    break;
                case 89:
                    key = 188;
                    break;
                case 90:
                    key = 240;
                    break;
                case 91:
                    key = 163;
                    break;
                case 92:
                    key = 193;
                    break;
                case 93:
                    key = 150;
                    break;
                case 94:
                    key = 114;
                    break;
                case 95:
                    key = 103;
                    break;
                case 96:
                    key = 130;
                    break;
                case 97:
                    key = 6;
                    break;
                case 98:
                    key = 187;
                    break;
                case 99:
                    key = 201;
                    break;
                case 100:
                    key = 23;
                    break;
                case 101:
                    key = 230;
                    break;
                case 102:
                    key = 124;
                    break;
                case 103:
                    key = 142;
                    break;
                case 104:
                    key = 253;
                    break;
                case 105:
                    key = 122;
                    break;
                case 106:
                    key = 85;
                    break;
                case 107:
                    key = 53;
                    break;
                case 108:
                    key = 58;
                    break;
                case 109:
                    key = 119;
                    break;
                case 110:
                    key = 42;
                    break;
                case 111:
                    key = 204;
                    break;
                case 112:
                    key = 70;
                    break;
                case 113:
                    key = 247;
                    break;
                case 114:
                    key = 231;
                    break;
                case 115:
                    key = 141;
                    break;
                case 116:
                    key = 223;
                    break;
                case 117:
                    key = 213;
                    break;
                case 118:
                    key = 4;
                    break;
                case 119:
                    key = 12;
                    break;
                case 120:
                    key = 203;
                    break;
                case 121:
                    key = 209;
                    break;
                case 122:
                    key = 110;
                    break;
                case 123:
                    key = 54;
                    break;
                case 124:
                    key = 137;
                    break;
                case 125:
                    key = 218;
                    break;
                case 126:
                    key = 66;
                    break;
                case 127:
                    key = 192;
                    break;
                case 128:
                    key = 35;
                    break;
                case 129:
                    key = 63;
                    break;
                case 130:
                    key = 32;
                    break;
                case 131:
                    key = 134;
                    break;
                case 132:
                    key = 178;
                    break;
                case 133:
                    key = 154;
                    break;
                case 134:
                    key = 222;
                    break;
                case 135:
                    key = 202;
                    break;
                case 136:
                    key = 24;
                    break;
                case 137:
                    key = 2;
                    break;
                case 138:
                    key = 200;
                    break;
                case 139:
                    key = 36;
                    break;
                case 140:
                    key = 207;
                    break;
                case 141:
                    key = 158;
                    break;
                case 142:
                    key = 211;
                    break;
                case 143:
                    key = 49;
                    break;
                case 144:
                    key = 74;
                    break;
                case 145:
                    key = 47;
                    break;
                case 146:
                    key = 157;
                    break;
                case 147:
                    key = 131;
                    break;
                case 148:
                    key = 59;
                    break;
                case 149:
                    key = 73;
                    break;
                case 150:
                    key = 250;
                    break;
                case 151:
                    key = 165;
                    break;
                case 152:
                    key = 190;
                    break;
                case 153:
                    key = 16;
                    break;
                case 154:
                    key = 140;
                    break;
                case 155:
                    key = 246;
                    break;
                case 156:
                    key = 105;
                    break;
                case 157:
                    key = 79;
                    break;
                case 158:
                    key = 234;
                    break;
                case 159:
                    key = 118;
                    break;
                case 160:
                    key = 80;
                    break;
                case 161:
                    key = 34;
                    break;
                case 162:
                    key = 216;
                    break;
                case 163:
                    key = 43;
                    break;
                case 164:
                    key = 15;
                    break;
                case 165:
                    key = 116;
                    break;
                case 166:
                    key = 185;
                    break;
                case 167:
                    key = 91;
                    break;
                case 168:
                    key = 191;
                    break;
                case 169:
                    key = 127;
                    break;
                case 170:
                    key = 244;
                    break;
                case 171:
                    key = 64;
                    break;
                case 172:
                    key = 225;
                    break;
                case 173:
                    key = 181;
                    break;
                case 174:
                    key = 224;
                    break;
                case 175:
                    key = 1;
                    break;
                case 176:
                    key = 86;
                    break;
                case 177:
                    key = 40;
                    break;
                case 178:
                    key = 50;
                    break;
                case 179:
                    key = 93;
                    break;
                case 180:
                    key = 241;
                    break;
                case 181:
                    key = 237;
                    break;
                case 182:
                    key = 166;
                    break;
                case 183:
                    key = 18;
                    break;
                case 184:
                    key = 126;
                    break;
                case 185:
                    key = 52;
                    break;
                case 186:
                    key = 177;
                    break;
                case 187:
                    key = 162;
                    break;
                case 188:
                    key = 179;
                    break;
                case 189:
                    key = 183;
                    break;
                case 190:
                    key = 37;
                    break;
                case 191:
                    key = 112;
                    break;
                case 192:
                    key = 197;
                    break;
                case 193:
                    key = 212;
                    break;
                case 194:
                    key = 28;
                    break;
                case 195:
                    key = 99;
                    break;
                case 196:
                    key = 135;
                    break;
                case 197:
                    key = 30;
                    break;
                case 198:
                    key = 107;
                    break;
                case 199:
                    key = 160;
                    break;
                case 200:
                    key = 221;
                    break;
                case 201:
                    key = 198;
                    break;
                case 202:
                    key = 254;
                    break;
                case 203:
                    key = 146;
                    break;
                case 204:
                    key = 51;
                    break;
                case 205:
                    key = 101;
                    break;
                case 206:
                    key = 148;
                    break;
                case 207:
                    key = 144;
                    break;
                case 208:
                    key = 48;
                    break;
                case 209:
                    key = 46;
                    break;
                case 210:
                    key = 100;
                    break;
                case 211:
                    key = 171;
                    break;
                case 212:
                    key = 92;
                    break;
                case 213:
                    key = 243;
                    break;
                case 214:
                    key = 143;
                    break;
                case 215:
                    key = 235;
                    break;
                case 216:
                    key = 236;
                    break;
                case 217:
                    key = 75;
                    break;
                case 218:
                    key = 88;
                    break;
                case 219:
                    key = 39;
                    break;
                case 220:
                    key = 89;
                    break;
                case 221:
                    key = 228;
                    break;
                case 222:
                    key = 9;
                    break;
                case 223:
                    key = 175;
                    break;
                case 224:
                    key = 57;
                    break;
                case 225:
                    key = 210;
                    break;
                case 226:
                    key = 97;
                    break;
                case 227:
                    key = 194;
                    break;
                case 228:
                    key = 78;
                    break;
                case 229:
                    key = 96;
                    break;
                case 230:
                    key = 33;
                    break;
                case 231:
                    key = 45;
                    break;
                case 232:
                    key = 82;
                    break;
                case 233:
                    key = 217;
                    break;
                case 234:
                    key = 62;
                    break;
                case 235:
                    key = 248;
                    break;
                case 236:
                    key = 164;
                    break;
                case 237:
                    key = 133;
                    break;
                case 238:
                    key = 60;
                    break;
                case 239:
                    key = 10;
                    break;
                case 240:
                    key = 233;
                    break;
                case 241:
                    key = 156;
                    break;
                case 242:
                    key = 195;
                    break;
                case 243:
                    key = 22;
                    break;
                case 244:
                    key = 20;
                    break;
                case 245:
                    key = 174;
                    break;
                case 246:
                    key = 8;
                    break;
                case 247:
                    key = 249;
                    break;
                case 248:
                    key = 239;
                    break;
                case 249:
                    key = 176;
                    break;
                case 250:
                    key = 252;
                    break;
                case 251:
                    key = 44;
                    break;
                case 252:
                    key = 208;
                    break;
                case 253:
                    key = 229;
                    break;
                case 254:
                    key = 149;
                    break;
                // Cases 0 through 254 are listed, so this branch is reached only when the low byte
                // is 255.
                default:
                    key = 152;
            }

            // The even-position key starts as the seed's low byte minus the table key, wrapped
            // into 0..255. For example, seed 0x1234 with a table key of 60 gives 52 - 60 = -8,
            // which becomes 248 after adding 256.
            int evenKey = (seed & 255) - key;
            if (evenKey < 0) {
                evenKey += 256;
            }

            // The odd-position key starts the same way from the seed's second byte; bits above 16
            // of the seed are ignored. With seed 0x1234 and a table key of 60, this gives 18 - 60
            // = -42, which becomes 214.
            int oddKey = ((seed & 65535) >>> 8) - key;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // Even and odd positions use two independent rolling keys, so a character's output
            // depends only on earlier characters at the same parity. Changing one encoded
            // character alters that position and every later position of the same parity, but not
            // the other parity.
            for (int pos = 0; pos < chars.length; ++pos) {
                if (pos % 2 == 0) {
                    chars[pos] = (char) (chars[pos] ^ evenKey);
                    int decodedChar = chars[pos] & '\uffff';
                    // The key is updated from the character after it has been XORed, not before.
                    // Decoding must therefore run front to back, and encoding must mirror the same
                    // order. The shift pair followed by the mask below is an 8-bit rotate right by
                    // 3. For example, a key of 1 becomes 32, and a key of 0x80 becomes 0x10,
                    // before the XOR with the character.
                    evenKey = (evenKey >>> 3 | evenKey << 5) ^ decodedChar;
                    // The mask keeps the key in 0..255. Without it, bits from the left shift and
                    // from the high byte of the character would leak into the next XOR and change
                    // characters above 0xFF.
                    evenKey &= 255;
                } else {
                    chars[pos] = (char) (chars[pos] ^ oddKey);
                    int decodedChar = chars[pos] & '\uffff';
                    oddKey = (oddKey >>> 3 | oddKey << 5) ^ decodedChar;
                    oddKey &= 255;
                }
            }

            // The string is interned so that equal decoded texts from different slots share one
            // instance. Callers comparing the results with == then see them as equal.
            decodedStrings2[slot] = (new String(chars)).intern();
        }

        return decodedStrings2[slot];
    }
}
