/*
 * Holds one quiz word, the index of its correct answer, and the index the user chose, which stays
 * -1 until an answer is set.
 */
package com.jalnotia.englishlistening.voice;

public class AnswerWord {
    public String word;
    public int correctPossion;
    public int userChoosePosstion;

    public AnswerWord(String word, int correctPossion) {
        this.word = word;
        this.correctPossion = correctPossion;
        userChoosePosstion = -1;
    }

    public void setUserAnswer(int pos) {
        userChoosePosstion = pos;
    }

    public boolean isCorrect() {
        return userChoosePosstion == correctPossion;
    }
}
