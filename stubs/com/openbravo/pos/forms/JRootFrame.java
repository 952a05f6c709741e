// Stands in for uniCenta oPOS (the host program): its main window.
package com.openbravo.pos.forms;

import javax.swing.JFrame;

public class JRootFrame extends JFrame {
}
