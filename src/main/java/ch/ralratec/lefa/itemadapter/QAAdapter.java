/*
 * Lists question-and-answer entries in a RecyclerView; each row shows the question with its visum
 * and date and, once the question is answered, a second card with the answer. onCreateViewHolder
 * always inflates the same layout, and the ViewHolder looks up its views once. onBindViewHolder
 * fills them and sets the answer card's visibility on every bind. Taps and long presses go to the
 * ClickListener with the row's layout position, and the inherited selection state drives an
 * overlay.
 */
package ch.ralratec.lefa.itemadapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.ralratec.lefa.classes.QA;

import java.util.List;

import lefa.ralratec.R;

public class QAAdapter extends SelectableAdapter<QAAdapter.ViewHolder> {
    private final List<QA> qas;
    private QAAdapter.ViewHolder.ClickListener clickListener;

    public QAAdapter(QAAdapter.ViewHolder.ClickListener clickListener, List<QA> qas) {
        this.clickListener = clickListener;
        this.qas = qas;
    }


    @Override
    public QAAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // One layout for all rows, matching the constant 0 from getItemViewType.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.qa_question_columns, parent, false);

        return new QAAdapter.ViewHolder(v, clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        QA q = qas.get(position);

        holder.text.setText(q.getQ_Text());
        // The line reads as the visum, a comma and a space, then the question date.
        holder.visumDate.setText(q.getQuestionVisum() + ", " + q.getQuestionDateAsString());

        // Visibility is set in both branches, so a row recycled from an answered question does not
        // keep showing its answer card.
        if (!q.isAnswered()) {
            holder.answerCard.setVisibility(View.GONE);

        } else {
            holder.answerCard.setVisibility(View.VISIBLE);
            // The answer texts are written only here; an unanswered row may keep earlier answer
            // text, but its card is hidden.
            holder.textAnswer.setText(q.getA_Text());
            holder.visumDateAnswer.setText(q.getAnswerVisum() + ", " + q.getAnswerDateAsString());
        }

        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if(lp instanceof StaggeredGridLayoutManager.LayoutParams)
        {
            StaggeredGridLayoutManager.LayoutParams sglm = (StaggeredGridLayoutManager.LayoutParams)lp;
            holder.itemView.setLayoutParams(sglm);
        }

        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        // Raising and invalidating the overlay makes it draw above the cards at once.
        holder.selectedOverlay.bringToFront();
        holder.selectedOverlay.invalidate();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (qas != null ? qas.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener{
        TextView text, textAnswer;
        TextView time;
        TextView visumDate, visumDateAnswer;
        private CardView answerCard;
        private ClickListener listener;
        View selectedOverlay;

        ViewHolder(View itemView, QAAdapter.ViewHolder.ClickListener listener) {
            super(itemView);
            text = itemView.findViewById(R.id.textQuestion);
            textAnswer  = itemView.findViewById(R.id.textAnswer);
            visumDate = itemView.findViewById(R.id.visumDate);
            visumDateAnswer  = itemView.findViewById(R.id.visumDateAnswer);

            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            // The card that wraps the answer views, hidden as a whole for unanswered questions.
            answerCard = itemView.findViewById(R.id.cardviewAnswer);

            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position comes from the latest layout pass and indexes qas as long as list and
            // layout agree.
            if(null != listener) {
                // Notify the selected item via listener
                listener.onItemClicked(getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(null != listener) {
                // The listener decides whether the long press is consumed; without one it is not
                // consumed.
                return listener.onItemLongClicked(getLayoutPosition());
            }
            return false;
        }

        // make sure the Activity or Fragment implement this interface
        public static interface ClickListener {
            public void onItemClicked(int position);
            public boolean onItemLongClicked(int position);
        }

    }

}
