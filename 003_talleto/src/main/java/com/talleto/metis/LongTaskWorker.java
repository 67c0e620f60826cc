/*
 * A SwingWorker base that carries one CustomProgressDialog, set by callers and read back through a
 * final getter.
 */
package com.talleto.metis;

import javax.swing.SwingWorker;

public abstract class LongTaskWorker<T, V> extends SwingWorker<T, V> {
    private CustomProgressDialog monitor;

    public void setMonitor(CustomProgressDialog monitor) {
        this.monitor = monitor;
    }

    public final CustomProgressDialog getMonitor() {
        return this.monitor;
    }
}
