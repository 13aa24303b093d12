/*
 * Holds a question and its answer for a case, with the visum texts on each side, their dates, and
 * whether the entry is answered or deleted. Fields are set one by one through setters.
 * QuestionDate starts as the moment of construction, and the id strings start as "0". Both date
 * getters format with Constants.globalDateFormatDateOnly for display.
 */
package ch.ralratec.lefa.classes;

import ch.ralratec.lefa.Constants;

import java.util.Date;

public class QA {

    private long Id;
    private String ExtCaseId = "0";
    private String ExtUserId = "0";
    private long QAId = 0;
    private String Q_Text = "";
    private String A_Text = "";
    private String QuestionVisum = "";
    private String AnswerVisum = "";
    /**
     * Kept apart from AnswerDate: setting a date does not mark the question answered, and neither
     * value is derived from the other.
     */
    private boolean IsAnswered;
    /**
     * Set at construction, so getQuestionDateAsString has a date to format unless setQuestionDate
     * is later given null.
     */
    private Date QuestionDate = new Date();
    private Date AnswerDate;
    private boolean IsDeleted = false;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    /**
     * Has no null guard, unlike getAnswerDateAsString, so it relies on QuestionDate staying set.
     */
    public String getQuestionDateAsString(){
        return Constants.globalDateFormatDateOnly.format(QuestionDate);
    }

    /**
     * AnswerDate starts null. Any exception from formatting, such as one for that unset date, is
     * caught and gives "" instead.
     */
    public String getAnswerDateAsString(){
        try{
            return Constants.globalDateFormatDateOnly.format(AnswerDate);
        }catch (Exception px){
            return "";
        }
    }

    public String getExtCaseId() {
        return ExtCaseId;
    }

    public void setExtCaseId(String extCaseId) {
        ExtCaseId = extCaseId;
    }

    public boolean isDeleted() {
        return IsDeleted;
    }

    public void setDeleted(boolean deleted) {
        IsDeleted = deleted;
    }

    public String getQ_Text() {
        return Q_Text;
    }

    public void setQ_Text(String q_Text) {
        Q_Text = q_Text;
    }

    public String getA_Text() {
        return A_Text;
    }

    public void setA_Text(String a_Text) {
        A_Text = a_Text;
    }

    public String getQuestionVisum() {
        return QuestionVisum;
    }

    public void setQuestionVisum(String questionVisum) {
        QuestionVisum = questionVisum;
    }

    public String getAnswerVisum() {
        return AnswerVisum;
    }

    public void setAnswerVisum(String answerVisum) {
        AnswerVisum = answerVisum;
    }

    public boolean isAnswered() {
        return IsAnswered;
    }

    public void setAnswered(boolean answered) {
        IsAnswered = answered;
    }

    public Date getQuestionDate() {
        return QuestionDate;
    }

    public void setQuestionDate(Date questionDate) {
        QuestionDate = questionDate;
    }

    public Date getAnswerDate() {
        return AnswerDate;
    }

    public void setAnswerDate(Date answerDate) {
        AnswerDate = answerDate;
    }

    public long getQAId() {
        return QAId;
    }

    public void setQAId(long QAId) {
        this.QAId = QAId;
    }

    public String getExtUserId() {
        return ExtUserId;
    }

    public void setExtUserId(String extUserId) {
        ExtUserId = extUserId;
    }
}
