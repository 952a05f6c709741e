// Stands in for uniCenta oPOS (the host program): its payment dialog, over which posApps opens its own.
package com.openbravo.pos.payment;

import java.awt.Frame;
import javax.swing.JDialog;

public class JPaymentSelect extends JDialog {

    public JPaymentSelect(Frame parent) {
        super(parent);
    }
}
