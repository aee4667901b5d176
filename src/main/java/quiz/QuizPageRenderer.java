/*
 * Builds the HTML pages for one chapter's quiz as strings: the question page, the score page, a
 * keypad page for entering an access code, and a page listing the quizzes that must be passed
 * first. Each render method writes a shared header with inline styles and JavaScript helpers, then
 * the body, and returns the built HTML. Pages report user actions by navigating to the pseudo-URLs
 * Q-ANSWER-n, Q-NEXT or Q-UNLOCK followed by digits. setImageFiles must be called before any image
 * name can resolve.
 */
package quiz;

import common.TextUtils;

import java.util.Iterator;
import java.util.List;

import app.render.BaseRenderer;

import util.StringUtils;

import model.Book;
import model.BookContext;
import model.Chapter;
import model.ChapterList;

import config.AppState;

import css.CssOutputMode;

import font.FontFace;

import typeface.FontSource;

import output.CssConstants;
import output.OutputFormat;

public class QuizPageRenderer extends BaseRenderer {

    private final BookContext project;
    private final Book book;
    private final Chapter quizBook;
    /**
     * Image names available for lookup; findImageUrl returns null while this is null.
     */
    private List imageFiles;

    public QuizPageRenderer(BookContext project, Book book, Chapter quizBook) {
        this.project = project;
        this.book = book;
        this.quizBook = quizBook;
    }

    /**
     * The index is the answer's position in the current, possibly shuffled, list, so whatever
     * handles Q-ANSWER-n must read that same order.
     */
    private String buildAnswerClick(int index) {
        return " onClick=\"window.location.href = 'Q-ANSWER-" + index + "'\"";
    }

    private void renderImageAnswer(int index, Answer answer, int cols) {
        int width = 100 / cols;
        // The id answer-n sits on the table cell here, so changeAnswerColor recolors the whole
        // cell.
        String id = " id=\"answer-" + index + "\"";
        write("<td" + id + " width=\"" + width + "%\" style=\"padding:2%;\">");
        String imageUrl = findImageUrl(answer.getImageUrl());
        String onclick = buildAnswerClick(index);
        write("<img style=\"display:block;\" width=\"100%\"" + onclick + " src=\"" + imageUrl + "\"/>");
        write("</td>");
    }

    private void renderTextAnswer(int index, Answer answer, int cols) {
        int width = 100 / cols;
        write("<td width=\"" + width + "%\">");
        String onclick = buildAnswerClick(index);
        // Here the id sits on the inner div rather than on the cell, so changeAnswerColor recolors
        // the answer box.
        String id = " id=\"answer-" + index + "\"";
        // Shows the id, which holds the answer text for plain answers and is empty for image or
        // audio ones.
        write("<div class=\"quiz-answer\"" + id + onclick + ">" + formatText(answer.getId()) + "</div>");
        write("</td>");
    }

    private void writeStyles() {
        AppState model = project.getContentModel();

        writeThemeStyles(model.getTheme(), getStyleTarget(), styleOptions);

        FontSource fontSource = model.getFontSource();
        String uid = model.getUid();

        CssOutputMode fontMode = (outputFormat == OutputFormat.HTML) ?
                CssOutputMode.MULTI_LINE : CssOutputMode.SINGLE_LINE;
        // Only fonts with a non-empty file name that is not a URL get CSS written.
        for (FontFace font : (Iterable<FontFace>) model.getFonts()) {
            if (!TextUtils.isUrl(font.getFilename()) &&
                    StringUtils.isNotEmpty(font.getFilename())) {
                String css = font.getCss(fontSource, uid, fontMode, getFontPath());
                write(css);
            }
        }

        write("#content {");
        // Plain HTML caps the content width, while other formats suppress the tap highlight
        // instead.
        if (getOutputFormat() == OutputFormat.HTML) {
            write("    max-width: 500px;");
        } else {
            write("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            write("    -webkit-tap-highlight-color: transparent;");
        }
        write("}");

        // Support CSS class
        write("    .hidden { display: none; }");

        // Arrow
        write("    .arrow-ltr { background-image: url('arrow_right_48_black.png'); }");
        write("    .arrow-rtl { background-image: url('arrow_left_48_black.png'); }");
        // The next button is drawn only by its background arrow image, centered in a 60 by 50 box.
        write("    div.quiz-next-button { text-align: center; width: 60px; height: 50px; margin: auto; margin-top: 30px; padding-left:16px; padding-right:16px; border:1px; border-radius:10px; background-color:white; background-position: center; background-repeat: no-repeat; }");

        // Keypad
        write("body.quiz-keypad, html { height:100%; margin:0; padding:0; font-family:Arial, sans-serif; position:relative; }");
        write("#quiz-keypad-container { height:100%; position:relative; }");
        write("#input-box { display: block; width:90%; font-size:30px; text-align:center; padding:10px; border:1px; background-color:white; margin: 0 auto; }");
        write("#keypad { position:absolute; bottom:0; left:0; right:0; padding:10px; box-sizing:border-box; }");
        // At 30% width plus 1% margin on each side, three buttons fit per row, so the twelve keys
        // form four rows of three.
        write(".quiz-keypad-button { width:30%; height:60px; margin:5px 1%; padding:15px 0; font-size:30px; border:none; background-color:white; display:inline-block; transition: background-color 0.2s; }");
        write(".quiz-keypad-button:active { background-color:#dddddd; }");
    }

    /**
     * Writes the doctype and a head holding the title, the style block and the script block;
     * callers open the body next.
     */
    private void writeHeader(String title) {
        writeDocType();
        openHtml();
        openHead();
        write("<title>" + title + "</title>");
        writeStyleBlock();
        writeScripts();
        closeHead();
        write("");
    }

    /**
     * Page helpers for recoloring answers, revealing the explanation and next button, and editing
     * the keypad input. unlock sends the typed digits by navigating to Q-UNLOCK followed by them,
     * for example Q-UNLOCK-1234.
     */
    private void writeScripts() {
        write("<script>");
        write("function changeAnswerColor(id, textColor, backgroundColor) {");
        write("    var el = document.getElementById(id);");
        write("    if (el) {");
        write("        el.style.color = textColor;");
        write("        el.style.backgroundColor = backgroundColor;");
        write("    }");
        write("}");
        write("");
        write("function showNextButton() {");
        write("    var el = document.getElementById('next-button');");
        write("    if (el) {");
        write("        el.style.display = 'block';");
        write("    }");
        write("}");
        write("");
        write("function showExplanation(text) {");
        write("    var el = document.getElementById('explanation');");
        write("    if (el) {");
        write("        el.style.display = 'block';");
        write("        el.innerHTML = text;");
        write("    }");
        write("}");
        write("function showExplanationAndNextButton(text) {");
        write("    showExplanation(text);");
        write("    showNextButton();");
        write("}");
        write("function addNumber(num) {");
        write("const inputBox = document.getElementById(\"input-box\");");
        write("    inputBox.value += num;");
        write("}");
        write("function backspaceInput() {");
        write("    var el = document.getElementById(\"input-box\");");
        write("    var inputValue = el.value;");
        write("    var newValue = inputValue.slice(0, -1);");
        write("    el.value = newValue;");
        write("}");
        write("function unlock() {");
        write("    window.location.href = \"Q-UNLOCK-\" + document.getElementById(\"input-box\").value");
        write("}");
        write("</script>");
    }

    private void writeStyleBlock() {
        write("<style type=\"text/css\">");
        writeStyles();
        write("</style>");
    }

    /**
     * Replaces tildes and literal U+00A0 with the renderer's non-breaking space, and binds
     * guillemets, question marks and exclamation marks to the neighbouring word so they cannot
     * wrap onto their own line. Example: 'Oui ?' becomes 'Oui', the non-breaking space, then '?'.
     * Each contains check skips a regex pass when the pattern is absent; text must not be null.
     */
    public String formatText(String text) {
        String result = text;
        if (result.contains("~")) {
            result = result.replaceAll("~", nonBreakingSpace);
        }
        if (result.contains("\u00A0")) {
            result = result.replaceAll("\u00A0", nonBreakingSpace);
        }
        if (result.contains("\u00AB ")) {
            result = result.replaceAll("\u00AB ", "\u00AB" + nonBreakingSpace);
        }
        if (result.contains(" \u00BB")) {
            result = result.replaceAll(" \u00BB", nonBreakingSpace + "\u00BB");
        }
        if (result.contains(" ?")) {
            // The question mark is escaped because replaceAll takes a regex.
            result = result.replaceAll(" \\?", nonBreakingSpace + "?");
        }
        if (result.contains(" !")) {
            result = result.replaceAll(" !", nonBreakingSpace + "!");
        }
        return result;
    }

    /**
     * Builds the access-code page. The input box is read-only, so only the keypad buttons edit it.
     * Keys are written as 1 to 9, then backspace, 0 and unlock, filling the three-column grid row
     * by row.
     */
    public String renderKeypadPage() {
        quizBook.getQuiz();
        reset();
        writeHeader("Quiz Locked");
        openBody("quiz-keypad");

        write(openDivWithId("", "quiz-keypad-container"));

        // Title
        write(div("quiz-keypad-title", quizBook.getTitle()));

        // Message
        String message = CssConstants.getString("Quiz_Access_Code_Message");
        write(div("quiz-keypad-message", message));

        // Number input
        write("<input id=\"input-box\" readonly/>");

        // Keypad
        write(openDivWithId("quiz-keypad", "keypad"));
        for (int number = 1; number < 10; number++) {
            String numberKey = "<button class=\"quiz-keypad-button\" onclick=\"addNumber(" + number + ")\">" + number + "</button>";
            write(numberKey);
        }
        String backspaceKey = "<button class=\"quiz-keypad-button\" onclick=\"backspaceInput()\"><img src=\"ic_backspace_black_24.png\" alt=\"Delete\"></button>";
        write(backspaceKey);
        write("<button class=\"quiz-keypad-button\" onclick=\"addNumber(0)\">0</button>");
        String unlockKey = "<button class=\"quiz-keypad-button\" onclick=\"unlock()\"><img src=\"ic_lock_open_black_24.png\" alt=\"Unlock\"></button>";
        write(unlockKey);
        write(closeDiv()); // end keypad

        write(closeDiv()); // end keypad container

        closeBody();
        closeHtml();

        return getHtml();
    }

    /**
     * Lists the chapters whose quizzes must be passed before current unlocks, following its
     * access-after chain. Chapters are looked up in the book argument, not the field.
     */
    public String renderLockedPage(Book book, Chapter current) {
        reset();
        writeHeader("Quiz Locked");
        openBody("quiz-locked");

        // Title
        write(div("quiz-locked-title", current.getTitle()));

        // Message
        String message = CssConstants.getString("Quiz_Access_After_Message");
        write(div("quiz-locked-message", message));

        // Chapters
        ChapterList chapters = new ChapterList();
        // Walks back while each quiz requires another, stopping at a passed quiz, an already
        // listed chapter, or a chapter without a quiz. Example: C needs B, B needs A, neither is
        // passed, and A has no requirement, so the list becomes A, B with the earliest first.
        while (Chapter.hasQuiz(current) && current.getQuiz().getAccessType() == AccessType.AFTER) {
            current = book.getChapter(current.getQuiz().getAccessAfter());
            if (!Chapter.hasQuiz(current)) {
                // continue re-tests the loop condition, which fails for a chapter without a quiz,
                // so this also ends the walk.
                continue; // Missing chapter, or no quiz to pass
            }
            if (current.getQuiz().isPassed()) {
                break; // Previous quiz already passed
            }
            if (chapters.contains(current)) {
                break; // Quizzes that require each other
            }
            // Inserting at the front puts the earliest required chapter first.
            chapters.insert(0, current);
        }

        Iterator iterator = chapters.iterator();
        while (iterator.hasNext()) {
            Chapter chapter = (Chapter) iterator.next();
            write(div("quiz-locked-name", chapter.getTitle()));
        }

        closeBody();
        closeHtml();

        return getHtml();
    }

    /**
     * A null question skips the head and body, leaving only what closeHtml writes.
     */
    public String renderQuestionPage(Question question) {
        reset();
        if (question != null) {
            writeHeader("Quiz Question " + question.getNumber());
            openBody("quiz");
            write("<div id=\"content\">");
            // Question number
            String number = Integer.toString(question.getNumber());
            write(div("quiz-question-number", book.formatNumber(quizBook, number)));
            write(openDiv("quiz-question-block"));

            // Question image and text
            if (question.hasImageUrl()) {
                String src = findImageUrl(question.getImageUrl());
                write("<img class=\"quiz-question-image\" src=\"" + src + "\" height=\"160px\"/>");
            }
            if (question.hasText()) {
                write(div("quiz-question", formatText(question.getText())));
            }

            // Answer block
            write(closeDiv());
            write("<table class=\"quiz-answer-block\" width=\"100%\">");
            int answerCount = 0;
            int cols = question.getColumns();
            AnswerList answers = question.getAnswers();
            for (Answer answer : (Iterable<Answer>) answers) {
                // Answers fill rows of cols cells; a new row opens at each multiple of cols, and
                // the previous row is closed first.
                if (answerCount % cols == 0) {
                    if (answerCount > 0) {
                        write("</tr>");
                    }
                    write("<tr>");
                }
                if (answer.hasImageUrl()) {
                    renderImageAnswer(answerCount, answer, cols);
                } else {
                    renderTextAnswer(answerCount, answer, cols);
                }
                answerCount++;
            }
            if (answerCount > 0) {
                // Pads the last row with empty cells. Example: 3 answers in 2 columns give rows of
                // 2 and 1, then one empty cell.
                while (answerCount % cols != 0) {
                    write("<td></td>");
                    answerCount++;
                }
                write("</tr>");
            }
            write("</table>");

            // Explanation
            if (question.hasFallbackHint() || answers.hasAnyHint()) {
                write(divWithId("quiz-answer-explanation hidden", "explanation", ""));
            }

            // Next button
            boolean rtl = book.isRightToLeft(quizBook);
            String chevron = rtl ? "arrow-rtl" : "arrow-ltr";
            String code = "window.location.href = 'Q-NEXT'";
            write("<div class=\"quiz-next-button " + chevron + " hidden\" id='next-button' title=\"Next\" onClick=\"" + code + "\"></div>");
            write(closeDiv());
            closeBody();
        }

        closeHtml();

        return getHtml();
    }

    /**
     * Messages from settings replace the built-in before and after texts when they are non-empty.
     */
    public String renderScorePage() {
        Quiz quiz = quizBook.getQuiz();
        reset();
        writeHeader("Score Page");
        openBody("quiz");
        write("<div id=\"content\">");

        // Message
        String messageBefore = quiz.getSettings().getValue("score-page-message-before");
        if (StringUtils.isEmpty(messageBefore)) {
            messageBefore = CssConstants.getString("Quiz_Score_Page_Message_Before");
        }
        write(div("quiz-score-before", formatText(messageBefore)));

        // Score
        int correctAnswers = quiz.countCorrect();
        // Counts correct questions in this run, not the best stored attempt.
        String number = Integer.toString(correctAnswers);
        String innerText = book.formatNumber(quizBook, number);
        String scoreText = span("quiz-score", innerText);
        write(div("quiz-score-block", scoreText));

        // Message
        String messageAfter = quiz.getSettings().getValue("score-page-message-after");
        if (StringUtils.isEmpty(messageAfter)) {
            messageAfter = CssConstants.getString("Quiz_Score_Page_Message_After");
        }
        // %n% becomes the question count, so 'out of %n%' with 10 questions reads 'out of 10'.
        messageAfter = messageAfter.replace("%n%",
                Integer.toString(quiz.getQuestions().size()));
        write(div("quiz-score-after", formatText(messageAfter)));

        // Commentary
        String commentary = quiz.getCommentary().getCommentary(correctAnswers);
        if (StringUtils.isNotEmpty(commentary)) {
            write(div("quiz-score-commentary", formatText(commentary)));
        }

        write(closeDiv());
        closeBody();
        closeHtml();
        return getHtml();
    }

    // Matches the file name with or without the book's image prefix
    public String findImageUrl(String filename) {
        if (imageFiles != null && StringUtils.isNotEmpty(filename)) {
            String prefixed = BookContext.getImagePrefix(book, quizBook) + filename;
            // Matching ignores case and checks each file against both the prefixed and the bare
            // name, returning the first listed file that matches either; an empty name or an unset
            // list gives null.
            for (Object node : imageFiles) {
                String s = (String) node;
                if (s.equalsIgnoreCase(prefixed) || s.equalsIgnoreCase(filename)) {
                    return getFileUrl(s);
                }
            }
        }
        return null;
    }

    public void setImageFiles(List imageFiles) {
        this.imageFiles = imageFiles;
    }
}
