/*
 * Splits a string on a single delimiter character into trimmed pieces kept as Vector elements,
 * with getters that read an element as text or parse it as a number.
 */
import java.util.Vector;

public class DelimitedList extends Vector {
    public DelimitedList() { super(); }
    public DelimitedList(String str, char c)
    {
        super();
        StringBuffer sb = new StringBuffer(50);
        char charAt;
        for(int i = 0; i < str.length(); i++){
            if( (charAt = str.charAt(i)) != c)
                sb.append(charAt);
            else
            {
                // Consecutive delimiters give empty elements, so "a,,b" gives three elements.
                addElement(sb.toString().trim());
                sb = new StringBuffer(50);
            }
        }
        // The text after the last delimiter is always added, so a trailing delimiter yields a
        // final empty element.
        addElement(sb.toString().trim());
    }
    public String getString(int index){return (String) elementAt(index);}
    public int getInt(int index)
    {
        try
        {
            return Integer.parseInt(getString(index));
        }
        catch(Exception e)
        {
            return 0;
        }
    }
    public long getLong(int index)
    {
        try
        {
            return Long.parseLong(getString(index));
        }
        catch(Exception e)
        {
            return 0L;
        }
    }
}
