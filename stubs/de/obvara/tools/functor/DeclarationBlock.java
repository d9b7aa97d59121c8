// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeclarationBlock implements IDeclarationBlock {
	private final IDeclarationContext context;

	private final List<IDeclarationElement> elements = new ArrayList<>();

	public DeclarationBlock(IDeclarationContext context) {
		this.context = context;
	}

	@Override
	public IDeclarationElement[] getDeclarationElements() {
		return elements.toArray(new IDeclarationElement[0]);
	}

	@Override
	public void addDeclarationElement(IDeclarationElement element) {
		elements.add(element);
	}

	@Override
	public void removeDeclarationElement(IDeclarationElement element) {
		elements.remove(element);
	}

	@Override
	public void moveUp(IDeclarationElement element) {
		int index = elements.indexOf(element);
		if (index > 0) {
			Collections.swap(elements, index, index - 1);
		}
	}

	@Override
	public void moveDown(IDeclarationElement element) {
		int index = elements.indexOf(element);
		if (index >= 0 && index < elements.size() - 1) {
			Collections.swap(elements, index, index + 1);
		}
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public IDeclarationContext getDeclarationContext() {
		return context;
	}
}
