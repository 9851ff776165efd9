package com.appsflyer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppIdBuilder {
    // Control-flow state shared by all methods; its parity selects branches.
    private static int flowSeed = 0;
    private static int flowState = 1;

    // Key and encoded character table used by decode().
    private static long charKey = 8000305794244106522L;
    private static char[] charTable = {};

    @Nullable
    static String build(Context context, long appIdTimestamp) {
        boolean exists;
        StringBuilder sb = new StringBuilder();
        // Each flag builder collects binary digits; each result replaces one hex character of the hash.
        StringBuilder sb2 = new StringBuilder();
        StringBuilder backupFlags = new StringBuilder();
        if (classExists(decode(34, 0, '\u0000').intern())) {
            sb2.append(decode(1, 34, '\u6e85').intern());
        } else {
            sb2.append(decode(1, 35, '\u475d').intern());
        }
        StringBuilder identifierBuilder = new StringBuilder();
        String packageName = context.getPackageName();
        String reordered = reorderSegments(packageName);
        sb2.append(decode(1, 34, '\u6e85').intern());
        identifierBuilder.append(reordered);

        if ((findCacheDirSuffix(context) != null)) {
            sb2.append(decode(1, 34, '\u6e85').intern());
            identifierBuilder.append(packageName);
        } else {
            int i = flowSeed + 55;
            flowState = i % 128;
            sb2.append(decode(1, 35, '\u475d').intern());
            identifierBuilder.append(packageName);
        }

        String installedPackageName = lookupPackageName(context);
        if (installedPackageName == null) {
            sb2.append(decode(1, 35, '\u475d').intern());
            identifierBuilder.append(packageName);
            int i = flowSeed + 71;
            flowState = i % 128;
        } else {
            sb2.append(decode(1, 34, '\u6e85').intern());
            identifierBuilder.append(installedPackageName);
        }

        identifierBuilder.append(checkPackageInstalled(context, packageName));

        sb.append(identifierBuilder.toString());

        long installedTimestamp;

        try {
            installedTimestamp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return decode(32, 54, '\u0000').intern();
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(decode(18, 36, '\u0000').intern(), Locale.US);

        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        sb.append(simpleDateFormat.format(new Date(installedTimestamp)));
        sb.append(appIdTimestamp);
        exists = classExists(decode(25, 86, '\u0000').intern());

        if (exists) {
            backupFlags.append(decode(1, 34, '\u6e85').intern());
        } else {
            backupFlags.append(decode(1, 35, '\u475d').intern());
            int i = flowState + 13;
            flowSeed = i % 128;
        }
        exists = classExists(decode(23, 111, '\u0000').intern());

        if (exists) {
            backupFlags.append(decode(1, 34, '\u6e85').intern());
        } else {
            backupFlags.append(decode(1, 35, '\u475d').intern());
        }
        exists = classExists(decode(20, 134, '\uf4a2').intern());
        if (exists) {
            int i = flowState + 111;
            flowSeed = i % 128;
            if (i % 2 != 0) {
                backupFlags.append(decode(0, 3, '\u6e85').intern());
            } else {
                backupFlags.append(decode(1, 34, '\u6e85').intern());
            }
        } else {
            backupFlags.append(decode(1, 35, '\u475d').intern());
        }
        exists = classExists(decode(15, 154, '\u0000').intern());
        if (exists) {
            int i = flowState + 93;
            flowSeed = i % 128;
            backupFlags.append(decode(1, 34, '\u6e85').intern());
        } else {
            backupFlags.append(decode(1, 35, '\u475d').intern());
        }

        String hashed = HashUtils.toHex(HashUtils.digest(sb.toString()));
        StringBuilder sb3 = new StringBuilder(hashed);
        sb3.setCharAt(17, Integer.toString(Integer.parseInt(sb2.toString(), 2), 16).charAt(0));
        String sb4 = sb3.toString();
        String sb5 = backupFlags.toString();
        StringBuilder sb6 = new StringBuilder(sb4);
        sb6.setCharAt(27, Integer.toString(Integer.parseInt(sb5, 2), 16).charAt(0));
        return applyChecksum(sb6.toString(), appIdTimestamp);
    }

    private static String applyChecksum(String str, Long l) {
        int i = flowState + 123;
        flowSeed = i % 128;
        if (i % 2 != 0) {
            // Throws ArithmeticException on this path.
            int quotient = 75 / 0;
            if (str == null) {
                return decode(32, 54, '\u0000').intern();
            }
        } else if (str == null) {
            return decode(32, 54, '\u0000').intern();
        }
        if (l != null) {
            int i2 = flowSeed + 91;
            flowState = i2 % 128;
            if (i2 % 2 == 0 ? str.length() == 40 : str.length() == 32) {
                StringBuilder sb = new StringBuilder(str);
                String digits = l.toString();
                long checksum = 0L;
                int digitSum = 0;
                int index = 0;
                int i3 = flowState + 105;
                flowSeed = i3 % 128;
                while (index < digits.length()) {
                    int i4 = flowState + 49;
                    flowSeed = i4 % 128;
                    digitSum += Character.getNumericValue(digits.charAt(index));
                    index++;
                }
                String hexString = Integer.toHexString(digitSum);
                sb.replace(7, hexString.length() + 7, hexString);
                int position = 0;
                while (position < sb.length()) {
                    int i5 = flowState + 71;
                    flowSeed = i5 % 128;
                    if (i5 % 2 != 0) {
                        checksum /= (long) Character.getNumericValue(sb.charAt(position));
                        position += 30;
                    } else {
                        checksum += (long) Character.getNumericValue(sb.charAt(position));
                        position++;
                    }
                }
                while (checksum > 100L) {
                    checksum %= 100L;
                }
                sb.insert(23, (int) checksum);
                if (checksum < 10L) {
                    sb.insert(23, decode(1, 35, '\u475d').intern());
                    int i6 = flowState + 113;
                    flowSeed = i6 % 128;
                }
                return sb.toString();
            }
        }
        return decode(32, 54, '\u0000').intern();
    }

    private static boolean classExists(String str) {
        boolean found = false;
        int i = flowSeed + 117;
        flowState = i % 128;
        if (i % 2 == 0) {
            try {
                Class.forName(str);
            } catch (ClassNotFoundException e) {
                // class not present
            }
        } else {
            try {
                Class.forName(str);
                found = true;
            } catch (ClassNotFoundException e2) {
                // class not present
            }
        }
        return found;
    }

    private static String reorderSegments(String str) {
        if (!str.contains(decode(1, 169, '\u0000').intern())) {
            return str;
        }
        String[] split = str.split(decode(2, 170, '\u0000').intern());
        int length = split.length;
        StringBuilder sb = new StringBuilder();
        sb.append(split[length - 1]).append(decode(1, 169, '\u0000').intern());
        int i = 1;
        while (i < length - 1) {
            int i2 = flowSeed + 67;
            flowState = i2 % 128;
            if (i2 % 2 == 0) {
                sb.append(split[i]).append(decode(1, 17948, '\u0000').intern());
                i += 6;
            } else {
                sb.append(split[i]).append(decode(1, 169, '\u0000').intern());
                i++;
            }
        }
        sb.append(split[0]);
        String sb2 = sb.toString();
        int i3 = flowState + 55;
        flowSeed = i3 % 128;
        if (i3 % 2 != 0) {
            // Throws NullPointerException on this path.
            ((AppIdBuilder) null).superHashCode();
        }
        return sb2;
    }

    private static String findCacheDirSuffix(Context context) {
        if (!System.getProperties().containsKey(decode(14, 172, '\uc3e3').intern())) {
            return null;
        }
        try {
            String path = context.getCacheDir().getPath().replace(decode(6, 186, '\u0000').intern(), "");
            Matcher matcher = Pattern.compile(decode(10, 192, '\ua924').intern()).matcher(path);
            if (!matcher.find()) {
                return null;
            }
            int i = flowState + 5;
            flowSeed = i % 128;
            String suffix = matcher.group(1);
            int i2 = flowSeed + 117;
            flowState = i2 % 128;
            return suffix;
        } catch (Exception e) {
            SdkLogger.getInstance().log(decode(17, 202, '\ue01b').intern(), decode(41, 219, '\u0000').intern() + e);
            return null;
        }
    }

    private static String lookupPackageName(Context context) {
        String packageName;
        int i = flowSeed + 27;
        flowState = i % 128;
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        int i2 = flowState + 123;
        flowSeed = i2 % 128;
        if (i2 % 2 != 0) {
            // Throws NullPointerException on this path.
            int length = ((Object[]) null).length;
        }
        return packageName;
    }

    private static String checkPackageInstalled(Context context, String str) {
        PackageManager packageManager = context.getPackageManager();
        try {
            Iterator iterator = ((List) PackageManager.class.getDeclaredMethod(decode(24, 260, '\uf660').intern(), new Class[]{Integer.TYPE}).invoke(packageManager, new Object[]{0})).iterator();
            while (iterator.hasNext()) {
                int i = flowSeed + 93;
                flowState = i % 128;
                boolean matches = ((ApplicationInfo) iterator.next()).packageName.equals(str);
                if (i % 2 == 0) {
                    // Throws NullPointerException on this path.
                    ((AppIdBuilder) null).superHashCode();
                }
                if (matches) {
                    return Boolean.TRUE.toString();
                }
            }
            int i2 = flowSeed + 107;
            flowState = i2 % 128;
            return Boolean.FALSE.toString();
        } catch (IllegalAccessException e) {
            SdkLogger.getInstance().log(decode(24, 284, '\u0000').intern(), decode(47, 308, '\u394b').intern() + e);
            return Boolean.FALSE.toString();
        } catch (NoSuchMethodException e2) {
            SdkLogger.getInstance().log(decode(24, 284, '\u0000').intern(), decode(47, 308, '\u394b').intern() + e2);
            return Boolean.FALSE.toString();
        } catch (InvocationTargetException e3) {
            SdkLogger.getInstance().log(decode(24, 284, '\u0000').intern(), decode(47, 308, '\u394b').intern() + e3);
            return Boolean.FALSE.toString();
        }
    }

    // Decodes a string of the given length from the character table.
    private static String decode(int length, int offset, char mask) {
        char[] chArr = new char[length];
        int i = 0;
        int i2 = flowSeed + 23;
        flowState = i2 % 128;
        while (i < length) {
            int i3 = flowState + 103;
            flowSeed = i3 % 128;
            if (i3 % 2 != 0) {
                chArr[i] = (char) (int) (charTable[offset >>> i] + i % charKey | mask);
            } else {
                chArr[i] = (char) (int) (charTable[offset + i] ^ i * charKey ^ mask);
            }
            i++;
        }
        String result = new String(chArr);
        int i4 = flowState + 87;
        flowSeed = i4 % 128;
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
