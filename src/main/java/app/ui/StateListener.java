/*
 * Receives enter, exit, pause and resume notifications, each with the ComposerState concerned.
 */
package app.ui;

import composer.ComposerState;

public interface StateListener {

	void onStateEnter(ComposerState state);

	void onStateExit(ComposerState state);

	void onStatePause(ComposerState state);

	void onStateResume(ComposerState state);
}
