// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

/** An ordered list of declaration elements. */
public interface IDeclarationBlock {
	IDeclarationElement[] getDeclarationElements();

	void addDeclarationElement(IDeclarationElement element);

	void removeDeclarationElement(IDeclarationElement element);

	/** Swaps element with the one before it; nothing at the top. */
	void moveUp(IDeclarationElement element);

	/** Swaps element with the one after it; nothing at the bottom. */
	void moveDown(IDeclarationElement element);

	int size();

	IDeclarationContext getDeclarationContext();
}
