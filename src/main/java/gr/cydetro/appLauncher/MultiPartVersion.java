package gr.cydetro.appLauncher;

import java.util.ArrayList;

/**
 * A dotted version such as 1.5.0_06, compared part by part.
 */
public class MultiPartVersion {
    String version = null;
    private ArrayList parts = null;

    public MultiPartVersion(String version) {
        this.version = version;
    }

    public ArrayList getVersionParts() {
        if (parts == null) {
            parts = splitInParts(version, '.');
            // If the last dot part is not numeric it is split at underscores, e.g. "0_06" gives 0
            // and 6.
            if (parts.get(parts.size() - 1) instanceof String) { // the last number part could contain a string
                String lastPart = (String)parts.get(parts.size() - 1);
                parts.remove(parts.size() - 1);
                ArrayList partsOfLastPart = splitInParts(lastPart, '_');
                // now copy the subparts to parts
                for (int i = 0; i < partsOfLastPart.size() - 1; i++) {
                    parts.add(partsOfLastPart.get(i));
                }
                // now add the last subpart at the end
                if (partsOfLastPart.get(partsOfLastPart.size() - 1) instanceof String) { // it's not totally numeric
                    // we will only parse the first number part
                    String lastPartOfLastPart = (String)partsOfLastPart.get(partsOfLastPart.size() - 1);
                    int lastDigitIndex = 0;
                    for (; lastDigitIndex < lastPartOfLastPart.length(); lastDigitIndex++) {
                        if (!Character.isDigit(lastPartOfLastPart.charAt(lastDigitIndex))) {
                            break;
                        }
                    }
                    // Only the leading digits are kept, e.g. "06b" gives 6; with no leading digit
                    // the part is dropped.
                    lastPartOfLastPart = lastPartOfLastPart.substring(0, lastDigitIndex);
                    // the leading digits are parsed as an integer
                    try {
                        parts.add(Integer.valueOf(lastPartOfLastPart));
                    }
                    catch (NumberFormatException e) {
                        // just ignore it
                    }
                } else {
                    parts.add(partsOfLastPart.get(partsOfLastPart.size() - 1));
                }
            }
        }
        return parts;
    }

    /**
     * splits the string at each delimeter; parts that are numeric are replaced by Integer objects, the others stay
     * strings
     */
    public static ArrayList splitInParts(String str, char delimeter) {
        ArrayList parts = new ArrayList();
        int dotIndex = -1;
        int prevIndex = 0;
        // Consecutive delimiters give empty string parts; a trailing delimiter gives an empty last
        // part.
        while (prevIndex < str.length() && (dotIndex = str.indexOf(delimeter, prevIndex)) != -1) {
            parts.add(str.substring(prevIndex, dotIndex));
            prevIndex = dotIndex + 1; // skip the delimeter
        }
        parts.add(str.substring(prevIndex));
        for (int i = 0; i < parts.size(); i++) {
            String part = (String)parts.get(i);
            try {
                Integer intPart = Integer.valueOf(part);
                // Numeric parts become Integer, so later code can tell them apart with instanceof.
                parts.set(i, intPart); // replace it for convinience
            }
            catch (Throwable thr) {
            }
        }
        return parts;
    }

    public String compileVersionFromParts() {
        if (getVersionParts().isEmpty())
            return "";
        StringBuffer sb = new StringBuffer(getVersionParts().get(0).toString());
        // Relies on getVersionParts above having filled parts.
        for (int i = 1; i < parts.size(); i++) {
            sb.append('.').append(parts.get(i).toString());
        }
        return sb.toString();
    }

    /**
     * Compares only the common prefix, so 1.5 equals 1.5.0; a non-numeric part stops comparison as
     * equal.
     */
    public int compareTo(MultiPartVersion version) {
        int minPartCount = getVersionParts().size();
        if (minPartCount > version.getVersionParts().size()) {
            minPartCount = version.parts.size();
        }
        for (int i = 0; i < minPartCount; i++) {
            try {
                int part1 = ((Integer)parts.get(i)).intValue();
                int part2 = ((Integer)version.parts.get(i)).intValue();
                if (part1 == part2) {
                    continue;
                }
                return part1 >= part2 ? 1 : -1;
            }
            catch (Throwable thr) { // probably not numbers
                break;
            }
        }
        return 0;
    }
}
