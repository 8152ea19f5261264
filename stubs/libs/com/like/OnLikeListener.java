// Stand-in for the LikeButton library (com.like), written for this project.
// Callback told when the user taps a LikeButton into the liked or the not-liked state.
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
