package text;

public class StringConcat
{
    //按顺序连接各部分
    public static String concat(String... parts)
    {
        StringBuilder builder = new StringBuilder();
        for (String part : parts)
            builder.append(part);
        return builder.toString();
    }
}
