/*
 * Callbacks telling a listener when the emoji component is shown or hidden.
 */
package com.garvarix.red_messenger.interfaces;

import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.EmojiComponent;

public interface ChatViewFragmentInterface {
	
	public void OnEmojiconVisible(EmojiComponent emojiComponent);
	public void OnEmojiconInvisible(EmojiComponent emojiComponent);
	
}
