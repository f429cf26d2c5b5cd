/*
 * Shows the cells of a FlowLayout grid as a flat RecyclerView list. Each adapter position maps to
 * a column and row of the campaign's two-dimensional cell array. getItemViewType sorts each cell
 * into step tiles (type 0) or text bubbles (type 1). onCreateViewHolder builds the matching view,
 * passing the shared click listener and recapture flag into every view it creates.
 * onBindViewHolder then hands the cell object to that view, so the cell lookup in getItemViewType
 * and in onBindViewHolder must stay identical.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.promo.AlignmentValue;
import app.promo.PromoStep;
import app.promo.TextValue;

import androidx.recyclerview.widget.RecyclerView;

public class CampaignStepAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public FlowLayout campaign;
    public Context context;
    public CampaignStepView.StepClickListener listener;
    public boolean recapture;

    public CampaignStepAdapter(Context context, FlowLayout campaign,
                               CampaignStepView.StepClickListener listener, boolean fullScreenRecapture) {
        this.context = context;
        this.campaign = campaign;
        this.listener = listener;
        this.recapture = fullScreenRecapture;
    }

    @Override
    public int getItemCount() {
        // With no campaign the list is empty, so no other adapter method is reached.
        return campaign != null ? campaign.getCellCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        AlignmentValue value = null;

        int width = campaign.getWidth();

        if (campaign.getCells() != null) {
            // The first index is the column and the second the row, so positions run across a row
            // before moving down. For example, with width 3, position 7 reads cells[1][2].
            value = campaign.getCells()[position % width][position / width];
        }

        // Empty cells still get a step tile, which onBindViewHolder then hides.
        if (value == null) {
            return 0;
        }

        if (value instanceof PromoStep) {
            return 0;
        } else if (value instanceof TextValue) {
            return 1;
        }

        // Any AlignmentValue other than PromoStep or TextValue also falls back to the step tile
        // type.
        return 0;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (campaign != null) {
            int width = this.campaign.getWidth();
            AlignmentValue value = null;

            AlignmentValue[][] cells = this.campaign.getCells();
            if (cells != null) {
                // Must use the same position-to-cell mapping as getItemViewType, or a cell would
                // be bound to a holder of the wrong kind.
                value = cells[position % width][position / width];
            }

            // Empty cells hide the recycled view so it does not show a previous cell's content.
            holder.itemView.setVisibility(value != null ? View.VISIBLE : View.INVISIBLE);

            if (value != null) {
                // Both the cell type and the holder type are checked, so a mismatched pair is left
                // unbound rather than cast wrongly.
                if (value instanceof PromoStep && holder instanceof StepViewHolder) {
                    PromoStep step = (PromoStep) value;
                    ((StepViewHolder) holder).getStepView().setObject(step);
                } else if (value instanceof TextValue && holder instanceof PreviewViewHolder) {
                    ((PreviewViewHolder) holder).getPreviewView().setCurrentObject((TextValue) value);
                }
            }
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new StepViewHolder(new CampaignStepView(context, listener, this.recapture));
        } else if (viewType == 1) {
            return new PreviewViewHolder(new ClickableBubble(context, listener));
        }

        // Unknown view types fall back to a step tile, matching the default of getItemViewType.
        return new StepViewHolder(new CampaignStepView(context, listener, this.recapture));
    }

    /**
     * Keeps a typed reference to its CampaignStepView so binding needs no cast of itemView.
     */
    public static class StepViewHolder extends RecyclerView.ViewHolder {
        public CampaignStepView stepView;

        public StepViewHolder(CampaignStepView stepView) {
            super(stepView);
            this.stepView = stepView;
        }

        public CampaignStepView getStepView() {
            return stepView;
        }
    }

    /**
     * Keeps a typed reference to its ClickableBubble for the text cells of view type 1.
     */
    public static class PreviewViewHolder extends RecyclerView.ViewHolder {
        public ClickableBubble previewView;

        public PreviewViewHolder(ClickableBubble previewView) {
            super(previewView);
            this.previewView = previewView;
        }

        public ClickableBubble getPreviewView() {
            return previewView;
        }
    }
}
