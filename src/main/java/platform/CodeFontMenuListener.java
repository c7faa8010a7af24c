/*
 * Rebuilds a font menu when it is opened, unless a search is already running: a "System Default"
 * check box, a separator, then one check box per monospaced font. Choosing an entry stores its
 * name under the CodeFont property and sets it as the table font. The font list is gathered on a
 * background thread, while every change to the menu is posted to the Swing event thread as its own
 * task, so entries appear one by one. The thread field marks a running search and is cleared once
 * the background thread has posted all its tasks.
 */
package platform;

import common.CheckBoxMenuItem;
import common.FontUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class CodeFontMenuListener implements MenuListener {

    private final JMenu menu;
    /**
     * Non-null while a search thread exists. It is checked and set on the event thread and cleared
     * from the search thread; volatile makes that clearing visible to the event thread.
     */
    volatile Thread thread;

    CodeFontMenuListener(JMenu menu) {
        this.menu = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // The null check and the start of the search happen in one event-thread task, so two
        // openings queued together cannot both start a search while one is still running.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (thread == null) {
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Locks the menu so only one search fills it at a time. The fonts are
                            // found here; the menu is changed on the event thread, which paints it.
                            synchronized (menu) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This task is posted before any font task below, and the
                                        // event queue runs tasks in order, so the old entries are
                                        // removed before new ones are added.
                                        menu.removeAll();

                                        // Checked when the stored code font is the logical
                                        // "Monospaced" font; choosing it stores that name and sets
                                        // it as the table font.
                                        final CheckBoxMenuItem item = new CheckBoxMenuItem("System Default", "Monospaced".equals(Emulicious.getCodeFont()));
                                        menu.add(item);
                                        item.addActionListener(new ActionListener() {
                                            @Override
                                            public void actionPerformed(ActionEvent e) {
                                                Emulicious.properties.setProperty("CodeFont", "Monospaced");
                                                FontUtilities.setTableFont("Monospaced");
                                            }
                                        });

                                        menu.addSeparator();
                                    }
                                });

                                // Each font gets its own event-thread task, so the menu grows as
                                // those tasks run; fontName is final so the task and its listener
                                // can capture it.
                                for (final String fontName : FontUtilities.getMonospaceFontNames()) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            final CheckBoxMenuItem menuItem = new CheckBoxMenuItem(fontName, fontName.equals(Emulicious.getCodeFont()));
                                            menu.add(menuItem);
                                            menuItem.addActionListener(new ActionListener() {
                                                @Override
                                                public void actionPerformed(ActionEvent e) {
                                                    Emulicious.properties.setProperty("CodeFont", fontName);
                                                    FontUtilities.setTableFont(fontName);
                                                }
                                            });

                                            // Hiding and showing the open popup lays it out again
                                            // with the entry just added; a closed menu is left
                                            // alone.
                                            if (menu.getPopupMenu().isVisible()) {
                                                // Re-show if we're still open
                                                menu.getPopupMenu().setVisible(false);
                                                menu.getPopupMenu().setVisible(true);
                                            }
                                        }
                                    });
                                }

                                // Cleared once every task has been posted, possibly before those
                                // tasks have run, so the next opening can start a new search.
                                thread = null;
                            }
                        }
                    }, "Monospace Font Finder");

                    thread.start();
                }
            }
        });
    }

    /**
     * Nothing is done on close or cancel; a search already running keeps filling the menu.
     */
    @Override
    public void menuDeselected(MenuEvent e) {

    }

    @Override
    public void menuCanceled(MenuEvent e) {

    }

}
