/*
 * Turns free Italian, English or Spanish text into a yyyy-MM-dd date, and time text into HH:mm.
 * parseDate tries its rules in a fixed order (spelled-out month, numeric date, relative words,
 * weekday, bare day of month, today) and returns the first hit, or an empty string. Date results
 * are built from a noon-of-today Calendar and written by formatDate or addDays, and findMatch is
 * the shared regex helper.
 */
package it.gemini.watch;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DateParser {
    /**
     * Each row index equals the zero-based Calendar.MONTH value, and a row's cells are joined into
     * one regex alternation.
     */
    public static final String[][] monthNames = {{"gennaio" , "january" , "enero"},
            {"febbraio", "february", "febrero"},
            {"marzo"   , "march"   , "marzo"},
            {"aprile"  , "april"   , "abril"},
            {"maggio"  , "may"     , "mayo"},
            {"giugno"  , "june"    , "junio"},
            {"luglio"  , "july"    , "julio"},
            {"agosto"  , "august"  , "agosto"},
            {"settembre", "september", "septiembre|setiembre"},
            {"ottobre"  , "october" , "octubre"},
            {"novembre", "november", "noviembre"},
            {"dicembre", "december", "diciembre"}
    };
    /**
     * Sunday comes first, so the index equals Calendar.DAY_OF_WEEK minus one.
     */
    public static final String[] weekdayPatterns = {"domenica|sunday|domingo",
            "luned[iì]|monday|lunes",
            "marted[iì]|tuesday|martes",
            "mercoled[iì]|wednesday|mi[eé]rcoles",
            "gioved[iì]|thursday|jueves",
            "venerd[iì]|friday|viernes",
            "sabato|saturday|s[aá]bado"
    };

    public static String parseDate(String input) {
        // The padding spaces give patterns a boundary at both ends, and curly and back quotes
        // become a plain apostrophe so that l' matches.
        String text = " " + (input == null ? "" : input.toLowerCase(Locale.ROOT)
                .replace('’', '\'').replace('`', '\'')) + " ";
        Calendar base = Calendar.getInstance();
        // Setting noon makes the comparisons with today and the day arithmetic independent of the
        // current clock time.
        base.set(java.util.Calendar.HOUR_OF_DAY, 12);
        base.set(Calendar.MINUTE, 0);
        base.set(Calendar.SECOND, 0);
        base.set(Calendar.MILLISECOND, 0);
        long today = base.getTimeInMillis();

        // Data assoluta con il mese per esteso: "23 giugno", "23th of June 2026".
        for (int i = 0; i < monthNames.length; i++) {
            String ml = monthNames[i][0] + "|" + monthNames[i][1] + "|" + monthNames[i][2];
            // The day-first form is tried here and the month-first form below; both keep the day
            // in group 1 and the optional year in group 2.
            Matcher m = findMatch("\\b(\\d{1,2})(?:st|nd|rd|th|º|°)?\\s*(?:de\\s+|of\\s+)?(?:"
                    + ml + ")\\b(?:\\s*(?:de\\s+)?(\\d{4}))?", text);
            if (m == null) {
                m = findMatch("\\b(?:" + ml + ")\\s+(\\d{1,2})(?:st|nd|rd|th)?\\b(?:,?\\s*(\\d{4}))?", text);
            }
            if (m != null) {
                int day = Integer.parseInt(m.group(1));
                // An impossible day skips on to the next month's names.
                if (day < 1 || day > 31) continue;
                Calendar target = (Calendar) base.clone();
                if (m.group(2) != null) target.set(Calendar.YEAR, Integer.parseInt(m.group(2)));
                target.set(Calendar.MONTH, i);
                target.set(Calendar.DAY_OF_MONTH, day);
                // A yearless date more than a day in the past moves to next year: with today 23
                // June, 21 June becomes next year's, while 22 June stays in this year.
                if (m.group(2) == null && target.getTimeInMillis() < today
                        && today - target.getTimeInMillis() > 86400000L) {
                    target.add(Calendar.YEAR, 1);
                }
                return formatDate(target);
            }
        }

        // Data con numeri: 23/06 oppure 23-06-2026.
        Matcher numericDate = findMatch("\\b(\\d{1,2})[/-](\\d{1,2})(?:[/-](\\d{2,4}))?\\b", text);
        if (numericDate != null) {
            int day = Integer.parseInt(numericDate.group(1));
            int month = Integer.parseInt(numericDate.group(2));
            if (day >= 1 && day <= 31 && month >= 1 && month <= 12) {
                Calendar target = (Calendar) base.clone();
                if (numericDate.group(3) != null) {
                    int year = Integer.parseInt(numericDate.group(3));
                    // Two-digit years become 20xx, so 05 gives 2005.
                    target.set(Calendar.YEAR, year < 100 ? 2000 + year : year);
                }
                target.set(Calendar.MONTH, month - 1);
                target.set(Calendar.DAY_OF_MONTH, day);
                if (numericDate.group(3) == null && target.getTimeInMillis() < today
                        && today - target.getTimeInMillis() > 86400000L) {
                    target.add(Calendar.YEAR, 1);
                }
                return formatDate(target);
            }
        }

        // This must run before the tomorrow rule, since 'dopo domani' and 'pasado mañana' also
        // contain the tomorrow words.
        if (findMatch("dopodomani|dopo domani|day after tomorrow|pasado ma[nñ]ana", text) != null) {
            return addDays(base, 2);
        }
        if (findMatch("\\bdomani\\b|\\btomorrow\\b", text) != null
                || findMatch("ma[nñ]ana", text.replaceAll("(la|por|de|esta|en)\\s+ma[nñ]ana", "")) != null) {
            return addDays(base, 1);
        }
        Matcher inDays = findMatch("\\b(?:tra|fra|in|en|dentro de)\\s+(\\d{1,2}|due|tre|quattro|cinque|two|three|four|five|dos|tres|cuatro|cinco)\\s+(?:giorni|days|d[ií]as)\\b", text);
        if (inDays != null) {
            String n = inDays.group(1);
            // Number words are looked up in space-separated lists: 'tre' gives 3, and cinque, five
            // or cinco fall through to 5.
            int days = n.matches("\\d+") ? Integer.parseInt(n)
                    : ("due two dos".contains(n) ? 2 : "tre three tres".contains(n) ? 3
                    : "quattro four cuatro".contains(n) ? 4 : 5);
            return addDays(base, days);
        }
        if (findMatch("\\b(?:tra|fra) una settimana\\b|\\bin a week\\b|\\ben una semana\\b", text) != null) {
            return addDays(base, 7);
        }
        for (int i = 0; i < 7; i++) {
            if (findMatch("(?:^|[^a-zà-ú])(?:" + weekdayPatterns[i] + ")(?![a-zà-ú])", text) != null) {
                int todayIndex = base.get(Calendar.DAY_OF_WEEK) - 1;
                // With today Monday (1) and 'martedì' (2), (2-1+7)%7 gives 1. The same weekday as
                // today gives 0, which is turned into a full week.
                int days = (i - todayIndex + 7) % 7;
                if (days == 0) {
                    days = 7;
                }
                // Only tomorrow's weekday is pushed a week further, so 'next Tuesday' said on a
                // Monday gives 8 days.
                if (findMatch("prossim|next|que viene|pr[oó]xim", text) != null && days < 2) {
                    days += 7;
                }
                return addDays(base, days);
            }
        }
        // Solo il giorno del mese: "il 5", "the 18th".
        Matcher dayOnly = findMatch("\\b(?:il|l'|el|the|on the|giorno|d[ií]a)\\s*(\\d{1,2})(?:st|nd|rd|th|º)?\\b(?!\\s*[:.]\\d)(?!\\s*(?:minut|or[ae]|hour|hora|giorn|day|d[ií]a|settiman|week|seman))", text);
        if (dayOnly != null) {
            int day = Integer.parseInt(dayOnly.group(1));
            if (day >= 1 && day <= 31) {
                Calendar target = (Calendar) base.clone();
                // Starting at day 1 lets the month steps below change the month cleanly before the
                // day is set.
                target.set(Calendar.DAY_OF_MONTH, 1);
                // An earlier day moves to next month, and months without that day are skipped.
                if (day < base.get(Calendar.DAY_OF_MONTH)) {
                    target.add(Calendar.MONTH, 1);
                }
                // On 20 April, 'il 31' stays in April, which has only 30 days, so it becomes 31
                // May. On 10 May, 'il 5' gives 5 June.
                while (day > target.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    target.add(Calendar.MONTH, 1);
                }
                target.set(Calendar.DAY_OF_MONTH, day);
                return formatDate(target);
            }
        }
        // This is checked last, so any other day named in the same text takes precedence.
        if (findMatch("\\boggi\\b|\\btoday\\b|\\bhoy\\b|stasera|stamattina|tonight|esta noche", text) != null) {
            return addDays(base, 0);
        }
        return "";
    }

    /**
     * Pads a leading year-month-day and drops the rest, so 'yyyy-6-3T10:00' gives 'yyyy-06-03'.
     * Null, other formats, or an out-of-range month or day yield today's date.
     */
    public static String normalizeIsoDate(String value) {
        Pattern p = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})");
        Matcher m = p.matcher(value == null ? "" : value.trim());
        if (m.find()) {
            int month = Integer.parseInt(m.group(2));
            int day = Integer.parseInt(m.group(3));
            if (month >= 1 && month <= 12 && day >= 1 && day <= 31) {
                return m.group(1) + "-" + padTwo(month) + "-" + padTwo(day);
            }
        }
        return formatDate(Calendar.getInstance());
    }

    /**
     * Compiles the pattern on every call. The returned Matcher already sits on its first match, so
     * its groups can be read at once; null means no match.
     */
    public static Matcher findMatch(String pattern, String text) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        return matcher.find() ? matcher : null;
    }

    public static String normalizeTime(String value) {
        String text = value == null ? "" : value.trim();
        // A whole-string time is tried first: '9' gives 09:00 and '9h30' gives 09:30.
        Matcher simple = Pattern.compile("^(\\d{1,2})(?:[:.,h](\\d{1,2}))?$").matcher(text);
        if (!simple.find()) {
            // Otherwise it looks for an HH:mm inside a longer value, after a T or a space as in an
            // ISO timestamp, with optional seconds.
            simple = Pattern.compile("(?:^|[T\\s])(\\d{1,2})[:.h](\\d{2})(?::\\d{2})?\\b").matcher(text);
            if (!simple.find()) return "";
        }
        int hour = Integer.parseInt(simple.group(1));
        int minute = simple.group(2) == null ? 0 : Integer.parseInt(simple.group(2));
        if (hour > 23 || minute > 59) return "";
        return padTwo(hour) + ":" + padTwo(minute);
    }

    public static String formatDate(Calendar calendar) {
        return calendar.get(Calendar.YEAR) + "-" + padTwo(calendar.get(Calendar.MONTH) + 1)
                + "-" + padTwo(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String padTwo(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    public static String addDays(Calendar base, int days) {
        // The base is cloned so that the shared base stays on today; add carries across month and
        // year ends.
        Calendar target = (Calendar) base.clone();
        target.add(Calendar.DAY_OF_MONTH, days);
        return formatDate(target);
    }

    public static String parseTimeOfDay(String value) {
        String text = value == null ? "" : value.toLowerCase(Locale.ROOT);
        int hour;
        int minute;
        Matcher clock = findMatch("(\\d{1,2})[:.](\\d{2})", text);
        if (clock != null) {
            hour = Integer.parseInt(clock.group(1));
            minute = Integer.parseInt(clock.group(2));
        } else {
            // 'alle 7 e mezza' gives 7:30, 'a las 8 y cuarto' gives 8:15, and 'alle 9 e 20' gives
            // 9:20.
            Matcher hourPhrase = findMatch("\\b(?:alle|all'|ore|at|a las|a la|for)\\s*(\\d{1,2})(?:\\s*(?:e|y|and)\\s*(mezza|mezzo|media|half|un quarto|quarto|cuarto|quarter|\\d{1,2}))?", text);
            if (hourPhrase == null) {
                return "";
            }
            hour = Integer.parseInt(hourPhrase.group(1));
            String part = hourPhrase.group(2) == null ? "" : hourPhrase.group(2);
            minute = part.matches(".*(mezz|media|half).*") ? 30
                    : part.matches(".*(quart|cuarto).*") ? 15 : part.length() > 0 ? Integer.parseInt(part) : 0;
        }
        // Evening words move hours below 12 ahead, so 'alle 7 di sera' gives 19:00. The lookbehind
        // keeps pm from matching inside a word.
        if (findMatch("(?<![a-z])pm\\b|pomeriggio|di sera|stasera|de la tarde|de la noche|in the evening|tonight", text) != null && hour < 12) {
            hour += 12;
        }
        if (hour > 23 || minute > 59) return "";
        return padTwo(hour) + ":" + padTwo(minute);
    }

}
