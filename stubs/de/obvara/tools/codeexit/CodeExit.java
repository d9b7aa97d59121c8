// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.codeexit;

import de.obvara.tools.functor.DeclarationBlock;
import de.obvara.tools.functor.IDeclarationBlock;
import de.obvara.tools.functor.IDeclarationContext;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.string.StringTools;

/**
 * A piece of source for a handler type, with the declarations of its arguments. Its own
 * declaration block is the context of those declarations.
 */
public class CodeExit implements IFunctor, IDeclarationContext {
	private String type;

	private String source;

	private Object owner;

	private final IDeclarationBlock declarationBlock = new DeclarationBlock(this);

	public boolean isDefinedType() {
		return !StringTools.isEmpty(type);
	}

	public boolean isDefinedSource() {
		return !StringTools.isEmpty(source);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Object getOwner() {
		return owner;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	public IDeclarationBlock getDeclarationBlock() {
		return declarationBlock;
	}

	@Override
	public String toString() {
		return StringTools.safeString(source);
	}
}
