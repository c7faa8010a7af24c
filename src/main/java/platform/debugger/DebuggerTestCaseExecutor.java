/*
 * Runs recorded-input test cases inside the debugger and reports how they ended. A file chooser
 * picks either one zip test case or a directory of them, and runTestCase builds the matching
 * runner, remembers where reports go, then resumes emulation. Each call to frameFinished moves the
 * active runner on by one frame. Once the runner stops running, emulation is suspended, an HTML
 * report is written and a dialog sums up the outcome, with an offer to open the report. A result
 * of 0 means success, a positive result means a failed assertion and a negative result means an
 * error.
 */
package platform.debugger;

import java.awt.Desktop;
import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import platform.Emulicious;

import replay.ParseException;
import replay.ParseExceptionHandler;

import testing.AssertionChecker;
import testing.Bk2TestCaseRunner;
import testing.InputBasedTestCaseRunner;
import testing.MultiTestCaseRunner;
import testing.TestCaseExecutor;
import testing.TestCaseRunner;

/**
 * Plays three roles at once (test case executor, assertion checker and parse error handler), and
 * it hands itself as this to the runners and to the input log replay.
 */
public class DebuggerTestCaseExecutor implements TestCaseExecutor, AssertionChecker, ParseExceptionHandler {
    private final Debugger debugger;
    private final Window debuggerWindow;
    /**
     * Runner of the test case now in progress, or null when none is running; while it is null,
     * frameFinished does nothing.
     */
    private TestCaseRunner testCaseRunner;
    /**
     * Directory that receives the reports folder: the chosen directory itself, or the parent of a
     * chosen single file.
     */
    private File testCaseDir;

    public DebuggerTestCaseExecutor(Window debuggerWindow, Debugger debugger) {
        this.debuggerWindow = debuggerWindow;
        this.debugger = debugger;
    }

    /**
     * Builds a Bk2 runner for one test case file and starts replaying its input log, with this as
     * parse error handler; an IOException from loading the test case propagates to the caller.
     */
    @Override
    public TestCaseRunner executeTestCase(File testCase) throws IOException {
        InputBasedTestCaseRunner testCaseRunner = new Bk2TestCaseRunner(testCase, this);
        Emulicious.replayInputLog(testCaseRunner.getInputLog(), this);
        return testCaseRunner;
    }

    /**
     * The runner is stored before resuming, so frameFinished sees it from the first emulated
     * frame; the emulator window is then brought to the front.
     */
    private void runTestCase(File testCase) throws IOException {
        if (testCase.isDirectory()) {
            this.testCaseRunner = new MultiTestCaseRunner(testCase, this);
            this.testCaseDir = testCase;
        }
        else {
            this.testCaseRunner = executeTestCase(testCase);
            this.testCaseDir = testCase.getParentFile();
        }

        debugger.resume();

        Emulicious.toTop();
    }

    /**
     * Evaluates the assertion text as a debugger expression; a constant expression is rejected
     * with IsConstantException carrying "true" or "false" as text instead of being treated as a
     * result, and exceptions from parseExpression pass through.
     */
    @Override
    public boolean checkAssertion(String expressionText) throws Exception {
        Debugger.Expression expr = debugger.parseExpression(expressionText);
        if (expr.isConstant()) {
            throw new IsConstantException(expr.isTrue() ? "true" : "false");
        }

        return expr.isTrue();
    }

    /**
     * Wraps the parse error in an unchecked exception, so a malformed input log stops the replay
     * instead of being skipped.
     */
    @Override
    public void handleParseException(ParseException e) {
        throw new RuntimeException(e);
    }

    /**
     * The end of one frame is passed to the runner as the start of the next; once it reports it is
     * no longer running, emulation is suspended before the report and dialog, and the runner is
     * cleared so later frames are ignored and a new test can start.
     */
    public void frameFinished() {
        if (testCaseRunner != null) {
            testCaseRunner.frameStarted();

            if (!testCaseRunner.isRunning()) {
                debugger.suspend();
                writeAndShowTestResults(testCaseRunner);
                testCaseRunner = null;
            }
        }
    }

    /**
     * Starts in the ROM's directory and offers only the zip filter; directories pass the filter so
     * the user can navigate through them; a load failure is shown as an error dialog.
     */
    void showTestCaseFileChooser() {
        JFileChooser fileChooser = new JFileChooser(Emulicious.getROMfile().getParentFile());
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            @Override
            public String getDescription() {
                return "Testcase (*.zip)";
            }

            @Override
            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".zip") ||
                    f.isDirectory();
            }
        });
        if (fileChooser.showOpenDialog(debuggerWindow) == JFileChooser.APPROVE_OPTION) {
            try {
                runTestCase(fileChooser.getSelectedFile());
            }
            catch (IOException e) {
                JOptionPane.showMessageDialog(debuggerWindow, e.getMessage(), "Failed to load input log", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Only directories can be picked here, which makes runTestCase use the multi runner; a load
     * failure is only printed to standard error, with no dialog.
     */
    void showMultiTestCaseFileChooser() {
        JFileChooser directoryChooser = new JFileChooser(Emulicious.getROMfile().getParentFile());
        directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (directoryChooser.showOpenDialog(debuggerWindow) == JFileChooser.APPROVE_OPTION) {
            try {
                runTestCase(directoryChooser.getSelectedFile());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The report is written first so the dialog can name its path and open it.
     */
    private void writeAndShowTestResults(TestCaseRunner testCaseRunner) {
        File report = writeTestResults(testCaseRunner);
        showTestResults(testCaseRunner, report);
    }

    /**
     * Writes the report to reports/<ROM name without its last extension> <yyyyMMdd-HHmmss>.html
     * under testCaseDir and returns that file.
     */
    private File writeTestResults(TestCaseRunner testCaseRunner) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat fname = new SimpleDateFormat("yyyyMMdd-HHmmss");

        File reportDir = new File(testCaseDir, "reports");
        // The return value is ignored; if the folder cannot be created, opening the report file
        // fails below and the error dialog is shown.
        reportDir.mkdir();

        String romFile = Emulicious.getROMfile().getName();
        // Only the last extension is cut: "my.game.gb" gives "my.game", and a name without a dot
        // is kept as it is.
        String romFileBase = romFile.lastIndexOf('.') >= 0 ? romFile.substring(0, romFile.lastIndexOf('.')) : romFile;

        Date now = new Date();
        File report = new File(reportDir, romFileBase + " " + fname.format(now) +".html");

        int failures = 0;
        int errors = 0;
        MultiTestCaseRunner multi = null;
        // A single runner counts as one test case, so the row loop below runs once and uses the
        // runner's own getters.
        int numTestCases = 1;
        if (testCaseRunner instanceof MultiTestCaseRunner) {
            multi = (MultiTestCaseRunner)testCaseRunner;
            numTestCases = multi.getNumberOfTestCases();
            for (int i = 0; i < numTestCases; i++) {
                int result = multi.getResult(i);

                if (result > 0) {
                    failures++;
                }

                if (result < 0) {
                    errors++;
                }
            }
        }
        else {
            int result = testCaseRunner.getResult();

            if (result > 0) {
                failures++;
            }
            else if (result < 0) {
                errors++;
            }
        }

        // Passes are whatever is neither failure nor error; for example, results 0, 1, -1, 0, 1
        // give "Pass 2 Failure 2 Error 1".
        String status = "Pass " + (numTestCases - failures - errors) + " Failure " + failures + " Error " + errors;

        String[] headers = new String[] {
            "Testcase", "Result", "Frame", "Detail"
        };
        // Indexed by result + 1, so -1 maps to Error, 0 to Success and 1 to Failure; any other
        // result value would index outside the array. The lower-cased name is also used as the
        // row's CSS class.
        String[] resultStatus = new String[] {
            "Error", "Success", "Failure"
        };

        try {
            // PrintStream swallows write errors, so the IOException caught below can come only
            // from opening the file.
            PrintStream print = new PrintStream(new BufferedOutputStream(new FileOutputStream(report)));

            print.println("<html>");
            print.println("<head>");
            // The stylesheet is linked relative to the report, so the browser looks for report.css
            // in the reports folder.
            print.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"report.css\">");
            print.println("</head>");
            print.println("<h1>Emulicious Test Report</h1>");
            print.println("<p><b>File:</b> " + romFileBase + "</p>");
            print.println("<p><b>Start Time:</b> " + df.format(now) + "</p>");
            print.println("<p><b>Status:</b> " + status + "</p>");
            print.println("<table class=\"report\">");
            print.println("<thead>");
            print.println("<tr>");

            for (String header : headers) {
                print.println("<th>" + header + "</th>");
            }

            print.println("</tr>");
            print.println("</thead>");
            print.println("<tbody>");

            for (int i = 0; i < numTestCases; i++) {
                int result = multi != null ? multi.getResult(i) : testCaseRunner.getResult();

                print.println("<tr class=\"" + resultStatus[result+1].toLowerCase() + "\">");
                print.println("<td>" + (multi != null ? multi.getTestCaseName(i) : testCaseRunner.getTestCaseName()) + "</td>");
                print.println("<td>" + resultStatus[result+1] + "</td>");
                print.println("<td>" + ((multi != null ? multi.getFrame(i) : testCaseRunner.getFrame()) - 1) + "</td>");

                // The detail cell holds the failed assertion for a failure, the exception message
                // for an error, and stays empty for a success.
                if (result > 0) {
                    print.println("<td>Assertion failed: " + (multi != null ? multi.getFailedAssertion(i) : testCaseRunner.getFailedAssertion()) + "</td>");
                }
                else if (result < 0) {
                    print.println("<td>" + (multi != null ? multi.getException(i).getMessage() : testCaseRunner.getException().getMessage()) + "</td>");
                }
                else {
                    print.println("<td></td>");
                }

                print.println("</tr>");
            }

            print.println("</tbody>");
            print.println("</table>");
            print.println("</html>");

            print.close();
        }
        catch (IOException e) {
            // The report file is still returned after this, so the result dialog names the path
            // even when writing failed.
            JOptionPane.showMessageDialog(
                    debuggerWindow,
                    "Failed to write report to file " + report + "\n" +
                    e.getMessage()
            );
        }

        return report;
    }

    /**
     * Shows a summary dialog and opens the report in the browser if the user accepts.
     */
    private void showTestResults(TestCaseRunner testCaseRunner, File report) {
        int result;
        if (testCaseRunner instanceof MultiTestCaseRunner) {
            MultiTestCaseRunner multi = (MultiTestCaseRunner)testCaseRunner;
            int numTestCases = multi.getNumberOfTestCases();
            int numTestCasesFailed = 0;
            // Becomes false as soon as any case ended in an error; it picks a warning icon for
            // failed assertions only and an error icon otherwise.
            boolean passedWithAssertionFailures = true;
            for (int i = 0; i < numTestCases; i++) {
                int res = multi.getResult(i);

                // Both failures and errors count as failed cases here.
                if (res != 0) {
                    numTestCasesFailed++;
                }

                if (res < 0) {
                    passedWithAssertionFailures = false;
                }
            }

            if (numTestCasesFailed == 0) {
                result = JOptionPane.showConfirmDialog(
                    debuggerWindow,
                    "All " + numTestCases + " Test Cases finished without errors!",
                    "Test Cases successful",
                    JOptionPane.OK_OPTION,
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append(numTestCasesFailed).append(" / ").append(numTestCases).append(" Test Cases failed.").append("\n\n");
                sb.append("The following Test Cases failed:\n");

                int numTestCasesFailedPrevious = 0;
                for (int i = 0; i < numTestCases; i++) {
                    final int res = multi.getResult(i);

                    if (res != 0) {
                        // At most ten failed cases are listed: when an eleventh is found, the
                        // counter's previous value is 10, so "..." is appended and the loop stops.
                        if (numTestCasesFailedPrevious++ >= 10) {
                            sb.append("...\n");
                            break;
                        }

                        sb.append("- ").append(multi.getTestCaseName(i)).append(" (");

                        if (res < 0) {
                            sb.append(multi.getException(i).getMessage());
                        }
                        else {
                            sb.append("Assertion failed: ").append(multi.getFailedAssertion(i));
                        }

                        sb.append(")\n");
                    }
                }

                sb.append("\nReport saved to\n").append(report).append("\n\n");
                sb.append("Do you want to open it now?");

                result = JOptionPane.showConfirmDialog(
                    debuggerWindow,
                    sb.toString(),
                    "Test Cases failed",
                    JOptionPane.YES_NO_OPTION,
                    passedWithAssertionFailures ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE
                );
            }
        }
        else {
            if (testCaseRunner.getResult() == 0) {
                // OK_OPTION has the same value as YES_NO_OPTION, so this dialog offers Yes and No
                // like the others.
                result = JOptionPane.showConfirmDialog(
                        debuggerWindow,
                        "Test Case finished without errors!\n\nReport saved to\n" + report + "\n\nDo you want to open it now?",
                        "Test Case successful",
                        JOptionPane.OK_OPTION,
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
            else if (testCaseRunner.getResult() > 0) {
                result = JOptionPane.showConfirmDialog(
                        debuggerWindow,
                        "Test Case failed because an assertion failed!\n" + testCaseRunner.getFailedAssertion() + "\n\nReport saved to\n" + report + "\n\nDo you want to open it now?",
                        "Test Case failed",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE
                );
            }
            else {
                result = JOptionPane.showConfirmDialog(
                        debuggerWindow,
                        "Test Case failed because an error occurred!\n" + testCaseRunner.getException().getMessage() + "\n\nReport saved to\n" + report + "\n\nDo you want to open it now?",
                        "Test Case failed",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE
                );
            }
        }

        // Yes (and OK) return 0, while No returns 1 and closing the dialog returns -1; the report
        // is opened only for 0, and only where the desktop supports browsing, otherwise nothing
        // happens.
        if (result == 0 && Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if(desktop.isSupported(Desktop.Action.BROWSE)) {
                try {
                    desktop.browse(report.toURI());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
