/*
 * Base RecyclerView holder that keeps the bound comment. The final setModel stores the comment and
 * then calls the subclass's onSetModel, so subclasses bind the views while getModel returns what
 * was last bound.
 */
package level.stream.streamingScreen.ui.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import level.stream.CommentMessage;

public abstract class ViewHolder extends RecyclerView.ViewHolder{
    private CommentMessage model;

    public ViewHolder(View itemView){
        super(itemView);
    }

    public final Context getContext(){
        return itemView.getContext();
    }

    public final void setModel(CommentMessage model){
        // The model is stored before the hook runs, so getModel already returns the new comment
        // inside onSetModel.
        this.model = model;
        onSetModel(model);
    }

    public final CommentMessage getModel(){
        return model;
    }

    protected abstract void onSetModel(CommentMessage model);

    public final View getView(){
        return itemView;
    }
}
