// Stand-in: the black-mark ticket printer of the Bluetooth box behind ist_jni. A paper model: the
// roll holds ist.printer.paper lines (default 3000), black marks come every ist.printer.marks lines
// (default 72), positions count 3 steps per line as the callers read them, and a stored mark record
// (valid flag and steps past the mark). Everything printed is appended, GBK-encoded, to the journal
// file ist.printer.journal (default <external storage>/printer_journal.txt). A new journal or roll
// size loads a fresh roll.
package com.privevel.jni;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PaperPrinter {
    public static final int OK = 0, NO_PAPER = 1, ERROR = -1;
    private static PaperPrinter current;

    private final String journal;
    private final int roll, marks;
    private int pos;                 // steps fed since the roll was loaded
    private boolean recordValid;
    private int record;
    int fontSize, charSpacing, lineSpacing;

    private PaperPrinter(String journal, int roll, int marks) {
        this.journal = journal;
        this.roll = roll * 3;
        this.marks = marks * 3;
    }

    public static File journalFile() {
        String p = System.getProperty("ist.printer.journal");
        return p != null ? new File(p) : new File(Environment.getExternalStorageDirectory(), "printer_journal.txt");
    }

    static synchronized PaperPrinter get() {
        String j = journalFile().getPath();
        int roll = Integer.getInteger("ist.printer.paper", 3000), marks = Integer.getInteger("ist.printer.marks", 72);
        if (current == null || !current.journal.equals(j) || current.roll != roll * 3 || current.marks != marks * 3)
            current = new PaperPrinter(j, roll, marks);
        return current;
    }

    int feed(int lines) {
        if (lines < 0) return ERROR;
        if (pos + lines * 3 > roll) {
            pos = roll;
            return NO_PAPER;
        }
        pos += lines * 3;
        return OK;
    }

    int gotoBlack() {
        int to = pos % marks == 0 ? pos : pos + marks - pos % marks;
        if (to > roll) {
            pos = roll;
            return NO_PAPER;
        }
        pos = to;
        return OK;
    }

    int blackLines() {
        return pos % marks;
    }

    int readBlackVal(int[] valid, int[] val) {
        valid[0] = recordValid ? 0 : 1;
        val[0] = record;
        return OK;
    }

    int writeBlackMark(int clear) {
        if (clear == 1) {
            recordValid = false;
        } else {
            record = pos % marks;
            recordValid = true;
        }
        return OK;
    }

    int print(String s) {
        if (pos >= roll) return NO_PAPER;
        int lines = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') lines++;
        if (pos + lines * 3 > roll) {
            pos = roll;
            return NO_PAPER;
        }
        try (FileOutputStream out = new FileOutputStream(journal, true)) {
            out.write(s.getBytes("GBK"));
        } catch (IOException e) {
            return ERROR;
        }
        pos += lines * 3;
        return OK;
    }
}
