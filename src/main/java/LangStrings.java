/*
 * Loads a language table of numbered strings from a resource and keeps two lookup arrays from
 * string id to entry, one for language 0 and one for every other language. A few fixed labels and
 * a contact text are returned directly instead.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class LangStrings {
    public static String[] texts;
    public static int[] idTable;
    public static int[] primaryIndex = new int[576];
    public static int[] secondaryIndex = new int[576];

    /**
     * Language 2, for example, reads /lang_2.dat.
     */
    public final void loadLanguage(int lang) {
        String path = new StringBuffer().append("/lang_").append(lang).append(".dat").toString();
        System.out.println(new StringBuffer().append("filename=").append(path).toString());
        InputStream stream = getClass().getResourceAsStream(path);
        readTable(stream, lang);
        System.gc();
    }

    public static String getContactInfo() {
        String contact = "示例游戏中国地区独家发行\\n示例游戏是示例网旗下知名\\n手机游戏品牌\\n示例网(Nasdaq：DEMO)\\n是中国手机娱乐先锋门户和\\n中国领先的2.5G 无线增值\\n服务提供商\\nwww.demo.example\\n客服电话：\\n010-00000000\\nservice@demo.example";
        System.gc();
        return contact;
    }

    public static String getLabel(byte index) {
        switch (index) {
            case 0:
                return "读取中";
            case 1:
                return "按任意键";
            case 2:
                return "回到游戏？";
            case 3:
                return "确定";
            case 4:
                return "退出";
            default:
                System.gc();
                return "";
        }
    }

    /**
     * Resets only secondaryIndex, so ids loaded for language 0 stay mapped in primaryIndex.
     * Entries run from 1 to count and entry 0 stays empty. An id outside 0 to 575, or any other
     * read failure including a missing resource, stops reading silently.
     */
    private static void readTable(InputStream stream, int lang) {
        int k;
        for (k = 0; k < primaryIndex.length; k++) {
            secondaryIndex[k] = -1;
        }
        try {
            DataInputStream file = new DataInputStream(stream);
            int count = file.readUnsignedShort();
            idTable = new int[count + 1];
            texts = new String[count + 1];
            for (k = 1; k <= count; k++) {
                idTable[k] = file.readShort();
                if (lang == 0) {
                    primaryIndex[idTable[k]] = k;
                } else {
                    secondaryIndex[idTable[k]] = k;
                }
                texts[k] = file.readUTF();
            }
            file.close();
        } catch (Exception e) {
            return;
        }
    }
}
