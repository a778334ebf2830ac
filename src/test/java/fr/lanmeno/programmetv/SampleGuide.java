/*
 * Builds an XMLTV guide from one fixed schedule per channel, repeated over four days from
 * yesterday, and returns the programmes it wrote so tests can work out the rows they expect. Every
 * time is local, with the zone offset read once per call. Titles carry the two-digit day, so the
 * same show on different days can be told apart.
 */
package fr.lanmeno.programmetv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Writes a small XMLTV guide with times around the current day, since the app compares guide
 * times with the clock: the same schedule from yesterday to the day after tomorrow, each title
 * followed by its day of the month. Used by the start command and the tests.
 */
public class SampleGuide {
    /** A programme as written, its times as yyyyMMddHHmmss numbers. */
    record Programme(String channel, String title, String category, long start, long stop) {}

    /** Channel id and name, then its day: start, stop (HHmm), title, category, description, episode. */
    private static final String[][][] CHANNELS = {
            {{"TF1.fr", "TF1"},
                    {"0030", "1200", "Le matin", "magazine", "", ""},
                    {"1200", "2050", "L'après-midi", "divertissement", "", ""},
                    {"2050", "2125", "Le jeu", "jeu", "", ""},
                    {"2125", "2315", "Le film", "film", "Le 2<+>e<+> film de <I>la soirée. Année de réalisation : 1999", ""},
                    {"2315", "0030", "La nuit", "magazine", "Au sommaire :", ""}},
            {{"France2.fr", "France 2"},
                    {"0100", "1300", "Les infos", "information", "", ""},
                    {"1300", "2030", "Les variétés", "variétés", "", ""},
                    {"2030", "2240", "La série", "série", "Saison 2 Episode 5 Le héros revient.", "1.4."},
                    {"2240", "0100", "Le documentaire", "", "", ""}}};

    /**
     * All channel elements come first, then the programmes channel by channel and day by day; the
     * returned list keeps that order and names each channel by its display name.
     */
    static List<Programme> write(File file) throws IOException {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // The offset at the moment of the call, with its leading space, follows every start and
        // stop.
        String zone = new SimpleDateFormat(" Z").format(Calendar.getInstance().getTime());
        List<Programme> programmes = new ArrayList<>();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[][] channel : CHANNELS) {
            xml.append("<channel id=\"").append(channel[0][0]).append("\"><display-name>").append(channel[0][1])
                    .append("</display-name><icon src=\"http://xmltv.ch/logos/").append(channel[0][0]).append(".png\"/></channel>\n");
        }
        for (String[][] channel : CHANNELS) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_MONTH, -1);
            // d runs from 0 to 3: yesterday, today, tomorrow and the day after; Calendar carries
            // month and year ends.
            for (int d = 0; d < 4; d++, date.add(Calendar.DAY_OF_MONTH, 1)) {
                String today = day.format(date.getTime());
                Calendar next = (Calendar) date.clone();
                next.add(Calendar.DAY_OF_MONTH, 1);
                for (int i = 1; i < channel.length; i++) {
                    String[] p = channel[i];
                    String start = today + p[0] + "00";
                    // An HHmm stop that sorts before its start crosses midnight and takes the next
                    // day's date, so a show from 2315 to 0030 stops at 003000 on the next date.
                    String stop = (p[1].compareTo(p[0]) < 0 ? day.format(next.getTime()) : today) + p[1] + "00";
                    // substring(6) of yyyyMMdd is the day of the month, so every title ends in "
                    // du " and that day.
                    String title = p[2] + " du " + today.substring(6);
                    programmes.add(new Programme(channel[0][1], title, p[3], Long.parseLong(start), Long.parseLong(stop)));
                    xml.append("<programme start=\"").append(start).append(zone).append("\" stop=\"").append(stop).append(zone)
                            .append("\" channel=\"").append(channel[0][0]).append("\"><title lang=\"fr\">").append(title)
                            .append("</title><desc lang=\"fr\">").append(p[4].replace("<", "&lt;").replace(">", "&gt;"))
                            .append("</desc>").append(p[3].isEmpty() ? "" : "<category lang=\"fr\">" + p[3] + "</category>")
                            .append(p[5].isEmpty() ? "" : "<episode-num system=\"xmltv_ns\">" + p[5] + "</episode-num>")
                            .append("</programme>\n");
                }
            }
        }
        Files.write(file.toPath(), xml.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8));
        return programmes;
    }
}
