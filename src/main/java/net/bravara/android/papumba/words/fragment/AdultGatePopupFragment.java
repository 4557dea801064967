/*
 * Parental gate popup that asks a random arithmetic question on two distinct numbers from 1 to 5
 * and offers four shuffled numeric answers. Only a correct tap unlocks the requested action:
 * opening the developer's more-games page, or handing the SELECTED_LEVEL argument to the host
 * through PurchasesListener. setView builds the ViewHolder before generating the first question,
 * and generateQuestion records which answer slot holds the right answer in correctOption for
 * onClick to check. Wrong taps are counted against FAIL_THRESHOLD. Screen views and outcomes are
 * sent to the app's analytics Tracker.
 */
package net.bravara.android.papumba.words.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.view.BorderedTextView;

public class AdultGatePopupFragment extends PopupFragment implements View.OnClickListener {

    public static final String SELECTED_LEVEL = "levelToShow";
    public static final String OPEN_MORE_GAMES = "moreGames";
    /**
     * The position in this list is the answer slot index, matching the order in which results are
     * passed to showQuestion, so indexOf turns a tapped view into a slot comparable with
     * correctOption.
     */
    private static final List<Integer> options = Arrays.asList(R.id.option_0, R.id.option_1, R.id.option_2, R.id.option_3);
    /**
     * Number of wrong answers that ends the gate; at 1 the first wrong tap already reaches it,
     * because failCounter becomes 1 and 1 < 1 is false.
     */
    private static int FAIL_THRESHOLD = 1;
    /**
     * Slot index from 0 to 3 of the right answer, rewritten by each generateQuestion call.
     */
    private int correctOption;
    private ViewHolder views;
    private PurchasesListener listener;
    /**
     * Reset only in onAttach, so a retry keeps earlier misses counted.
     */
    private int failCounter;

    /**
     * The host activity must implement PurchasesListener; otherwise the cast failure is rethrown
     * with a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        failCounter = 0;

        try {
            listener = (PurchasesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                                                 + " must implement PurchasesListener");
        }
    }

    @Override
    protected void setView(LayoutInflater inflater, FrameLayout layout) {

        View baseView = inflater.inflate(R.layout.adult_gate_fragment, layout, false);
        // The holder must exist before generateQuestion, which ends by calling views.showQuestion.
        views = new ViewHolder(baseView, this);

        generateQuestion();

        layout.addView(baseView);

        LanguageManager manager = LanguageManager.getInstance(getActivity());

        BorderedTextView borderedTitle = (BorderedTextView) baseView.findViewById(R.id.title);
        borderedTitle.setText(manager.getLocalizedResource(R.string.adult_gate_title));

        BorderedTextView borderedDescription = (BorderedTextView) baseView.findViewById(R.id.description);
        borderedDescription.setText(manager.getLocalizedResource(R.string.adult_gate_description));

        BorderedTextView borderedWinTitle = (BorderedTextView) baseView.findViewById(R.id.win_title);
        borderedWinTitle.setText(manager.getLocalizedResource(R.string.adult_gate_result_win_text));
        TextView continueButton = (TextView) baseView.findViewById(R.id.continue_button);
        continueButton.setText(manager.getLocalizedResource(R.string.adult_gate_result_win_button));

        BorderedTextView borderedFailTitle = (BorderedTextView) baseView.findViewById(R.id.fail_title);
        borderedFailTitle.setText(manager.getLocalizedResource(R.string.adult_gate_result_fail_text));
        TextView retryButton = (TextView) baseView.findViewById(R.id.retry_button);
        retryButton.setText(manager.getLocalizedResource(R.string.adult_gate_result_fail_button));

        // The inherited header's bottom margin is reduced by the gate's top padding plus an extra
        // dimension; left, top and right margins are set to zero.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animalHeader.getLayoutParams();
        params.setMargins(0,
                          0,
                          0,
                          params.bottomMargin - baseView.getPaddingTop() - getResources().getDimensionPixelSize(R.dimen.adult_extra_margin_header));
        animalHeader.setLayoutParams(params);
        animalHeader.setImageResource(R.drawable.header_adult);
    }

    /**
     * Records a Parental-Gate screen view each time the fragment starts, not only on first
     * display.
     */
    @Override
    public void onStart() {
        super.onStart();
        Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Parental-Gate");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Builds one question and its answers, and updates correctOption and the visible question
     * views.
     */
    private void generateQuestion() {
        Random rand = new Random();

        // Two distinct values in 0..4 are drawn, then both are shifted to 1..5, so operands never
        // repeat and are never zero.
        int firstDigit = rand.nextInt(5 /*number of possible values*/);
        int secondDigit = rand.nextInt(5);

        while (firstDigit == secondDigit) {
            secondDigit = rand.nextInt(5);
        }

        firstDigit ++; // move +1 the range because it starts from zero
        secondDigit ++; // move +1 the range because it starts from zero

        // Picks 0, 1 or 2, which doCalc and the switch below map to addition, subtraction and
        // multiplication.
        int mathSimbol = rand.nextInt(3);

        int iterator = 0;

        // negative numbers not allowed
        if (doCalc(mathSimbol, firstDigit, secondDigit) < 0) {
            int temp = firstDigit;

            firstDigit = secondDigit;
            secondDigit = temp;
        }

        Set<Integer> posibleResults = new HashSet<Integer>();

        // Each pass adds the correct result and eight variants with operands moved by plus or
        // minus iterator, widening the spread until at least four distinct values exist. For 2 + 3
        // the first pass yields {3, 4, 5, 6, 7}. Variants may be zero or negative.
        while (posibleResults.size() < 4) {

            posibleResults.add(doCalc(mathSimbol, firstDigit, secondDigit));

            iterator ++;

            posibleResults.add(doCalc(mathSimbol, firstDigit - iterator, secondDigit));
            posibleResults.add(doCalc(mathSimbol, firstDigit + iterator, secondDigit));
            posibleResults.add(doCalc(mathSimbol, firstDigit, secondDigit - iterator));
            posibleResults.add(doCalc(mathSimbol, firstDigit, secondDigit + iterator));
            posibleResults.add(doCalc(mathSimbol, firstDigit - iterator, secondDigit + iterator));
            posibleResults.add(doCalc(mathSimbol, firstDigit + iterator, secondDigit + iterator));
            posibleResults.add(doCalc(mathSimbol, firstDigit - iterator, secondDigit - iterator));
            posibleResults.add(doCalc(mathSimbol, firstDigit + iterator, secondDigit - iterator));
        }

        List<Integer> results = new ArrayList<Integer>();

        // The correct answer goes in first, so contains() later skips it; the loop then adds
        // distinct values until the list holds four. The set holds the correct value plus at least
        // three others, so exactly four results are always available for get(0) to get(3).
        results.add(doCalc(mathSimbol, firstDigit, secondDigit));

        for (Integer result : posibleResults) {
            if (!results.contains(result) &&
                    results.size() <= 3) {
                results.add(result);
            }
        }

        // Shuffling decides which slot holds the answer. The search below finds it again, and
        // because the results are distinct, exactly one index matches.
        Collections.shuffle(results, rand);

        int index = 0;

        for (Integer result : results) {

            if (result.intValue() == doCalc(mathSimbol, firstDigit, secondDigit)) {
                correctOption = index;
            }

            index ++;
        }

        String mathChar;

        // These symbols must stay aligned with the cases in doCalc, or the shown question would
        // not match the scored answer.
        switch (mathSimbol) {
            case 0:
                mathChar = " + ";
                break;
            case 1:
                mathChar = " - ";
                break;
            case 2:
                mathChar = " x ";
                break;
            default:
                mathChar = " / ";
                break;
        }

        // Produces text such as "5 - 2" with the operands in their final, possibly swapped, order.
        String question = Integer.toString(firstDigit) + mathChar + Integer.toString(secondDigit);

        views.showQuestion(question, results.get(0), results.get(1), results.get(2), results.get(3));
    }

    /**
     * Codes 0, 1 and 2 add, subtract and multiply; any other code does integer division, which
     * truncates toward zero.
     */
    private int doCalc(int simbol, int firstOperand, int secondOperand) {
        switch (simbol) {
            case 0:
                return (firstOperand + secondOperand);
            case 1:
                return (firstOperand - secondOperand);
            case 2:
                return (firstOperand * secondOperand);
            default:
                return (firstOperand / secondOperand);
        }
    }


    private void trackErrorClose() {
        Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("Parental-Gate")
                                                   .setAction("Error-Cierra")
                                                   .setValue(0)
                                                   .build());
    }

    private void activateKidsMode() {
        SharedPreferences preferences = getActivity().getSharedPreferences("GeneralPreferences",
                                                                           Context.MODE_PRIVATE);
        SharedPreferences.Editor muteEditor = preferences.edit();
        muteEditor.putBoolean("kids_mode_activated", true);
        muteEditor.apply();

        MainActivity listener = (MainActivity) getActivity();
        if (listener != null) {
            listener.onConfigurationChanged();
        }
    }

    /**
     * Handles answer slots first, then the retry and continue buttons; any other view goes to the
     * base popup's click handling.
     */
    @Override
    public void onClick(View v) {
        if (options.contains(v.getId())) {
            int option = options.indexOf(v.getId());
            if (option == correctOption) {
                // The base handler runs before the unlock action. A more-games request opens the
                // configured URI as a VIEW intent; otherwise the level string from the arguments
                // goes to the listener, and is null if that argument was never set.
                super.onClick(v);
                if (getArguments().getBoolean(OPEN_MORE_GAMES)) {
                    String uri = getActivity().getResources().getString(R.string.developer_more_games_page);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    getActivity().startActivity(intent);
                } else if (listener != null) {
                    listener.onNewPuchase(getArguments().getString(SELECTED_LEVEL));
                }
                Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();

                tracker.send(new HitBuilders.EventBuilder().setCategory("Parental-Gate")
                        .setAction("Acierto")
                        .setValue(0)
                        .build());
            } else {
                failCounter++;
                // Below the threshold the fail state with its retry button is shown. At or above
                // it, the host is cast to MainActivity, so only that activity can host the gate
                // when this branch is reached.
                if (failCounter < FAIL_THRESHOLD) {
                    views.showFail();
                    Tracker tracker = ((PapumbaFirstWordsApp) getActivity().getApplication()).getTracker();

                    tracker.send(new HitBuilders.EventBuilder().setCategory("Parental-Gate")
                            .setAction("Error")
                            .setValue(0)
                            .build());
                } else {
                    Log.i("TAG", "changing slider");
                    ((MainActivity) getActivity()).goToFirstSlide();
                    super.onClick(v);
                }
            }
        } else if (R.id.retry_button == v.getId()) {
            // A fresh question also clears the fail state through showQuestion. failCounter is
            // left unchanged.
            generateQuestion();
        } else if (R.id.continue_button == v.getId()) {
            // Performs the same unlock as a correct answer, but sends no analytics event.
            super.onClick(v);
            if (getArguments().getBoolean(OPEN_MORE_GAMES)) {
                String uri = getActivity().getResources().getString(R.string.developer_more_games_page);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                getActivity().startActivity(intent);
            } else if (listener != null) {
                listener.onNewPuchase(getArguments().getString(SELECTED_LEVEL));
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Implemented by the host activity, and checked in onAttach.
     */
    public interface PurchasesListener {
        void onNewPuchase(String selectedLevel);
    }

    /**
     * Three mutually exclusive states share one layout: question, fail and win. Each show method
     * first hides all three, so exactly one is visible. Hidden questions use INVISIBLE and keep
     * their space, while the fail and win containers use GONE.
     */
    private static class ViewHolder {

        private QuestionViews question;
        private View failContainer;
        private View winContainer;

        public ViewHolder(View baseView, View.OnClickListener listener) {

            question = new QuestionViews(baseView, listener);

            baseView.findViewById(R.id.retry_button).setOnClickListener(listener);
            baseView.findViewById(R.id.continue_button).setOnClickListener(listener);

            failContainer = baseView.findViewById(R.id.fail_state);
            winContainer = baseView.findViewById(R.id.win_state);

            clearViews();
        }

        private void clearViews() {
            question.setVisibility(View.INVISIBLE);

            failContainer.setVisibility(View.GONE);
            winContainer.setVisibility(View.GONE);
        }

        public void showQuestion(String question, int option0, int option1, int option2, int option3) {
            clearViews();
            this.question.setQuestion(question, option0, option1, option2, option3);
            this.question.setVisibility(View.VISIBLE);
        }

        public void showWin() {
            clearViews();
            winContainer.setVisibility(View.VISIBLE);
        }

        public void showFail() {
            clearViews();
            failContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All four answer views share one listener; onClick tells them apart by id through the options
     * list. setQuestion writes values in the order given, so option_i shows results.get(i), which
     * keeps the displayed slots aligned with correctOption.
     */
    private static class QuestionViews {
        private TextView question;
        private TextView option0;
        private TextView option1;
        private TextView option2;
        private TextView option3;
        private View container;

        public QuestionViews(View baseView, View.OnClickListener listener) {
            question = (TextView) baseView.findViewById(R.id.question);
            option0 = (TextView) baseView.findViewById(R.id.option_0);
            option0.setOnClickListener(listener);
            option1 = (TextView) baseView.findViewById(R.id.option_1);
            option1.setOnClickListener(listener);
            option2 = (TextView) baseView.findViewById(R.id.option_2);
            option2.setOnClickListener(listener);
            option3 = (TextView) baseView.findViewById(R.id.option_3);
            option3.setOnClickListener(listener);

            container = baseView.findViewById(R.id.play_state);
        }

        public void setQuestion(String question, int option0, int option1, int option2, int option3) {
            this.question.setText(question);
            this.option0.setText(Integer.toString(option0));
            this.option1.setText(Integer.toString(option1));
            this.option2.setText(Integer.toString(option2));
            this.option3.setText(Integer.toString(option3));
        }

        public void setVisibility(int visibility) {
            container.setVisibility(visibility);
        }
    }
}
