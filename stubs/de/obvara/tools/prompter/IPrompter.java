// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.prompter;

/** Asks the user for something, with a title and a message. */
public interface IPrompter {
	void setTitle(String title);

	void setMessage(String message);
}
