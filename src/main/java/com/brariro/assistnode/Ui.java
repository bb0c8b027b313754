package com.brariro.assistnode;

/** Kleine Helfer der Oberfläche. */
final class Ui {
    private Ui() {}

    /** Arbeit abseits des Hauptfadens erledigen. */
    static void background(Runnable work) {
        new Thread(work, "assistnode-arbeit").start();
    }
}
