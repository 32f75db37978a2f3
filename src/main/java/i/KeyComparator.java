package i;

import java.util.Comparator;

/**
 * Orders category keys alphabetically ignoring case; keys that differ only in case are equal.
 */
public class KeyComparator implements Comparator<String> {

    @Override
    public int compare(String one, String another) {
        return one.compareToIgnoreCase(another);
    }
}
