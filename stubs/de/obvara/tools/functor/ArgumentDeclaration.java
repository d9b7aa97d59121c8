// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.functor;

import de.obvara.tools.string.StringTools;

/**
 * Declares one argument: its name, type, default functor and a block of nested declarations.
 */
public class ArgumentDeclaration extends DeclarationElement implements IDeclarationSupport {
	private String name;

	private Class type = Object.class;

	private IFunctor defaultFunctor;

	private final IDeclarationBlock declarationBlock;

	/** The description is not kept by this stand-in. */
	public ArgumentDeclaration(IDeclarationContext context, String name, String description) {
		this.name = name;
		this.declarationBlock = new DeclarationBlock(context);
	}

	/** The default value becomes a constant functor. */
	public ArgumentDeclaration(IDeclarationContext context, String name, String description,
			Object defaultValue, Class type) {
		this(context, name, description);
		this.type = type;
		this.defaultFunctor = new ConstantFunctor(defaultValue);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class getType() {
		return type;
	}

	public void setType(Class type) {
		this.type = type;
	}

	public IFunctor getDefaultFunctor() {
		return defaultFunctor;
	}

	public void setDefaultFunctor(IFunctor defaultFunctor) {
		this.defaultFunctor = defaultFunctor;
	}

	@Override
	public IDeclarationBlock getDeclarationBlock() {
		return declarationBlock;
	}

	public String getTypeLabel() {
		return type == null ? "" : type.getName();
	}

	/** The text of the default functor, "" without one. */
	public String getDefaultLabel() {
		return StringTools.safeString(defaultFunctor);
	}
}
