// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.crypt;

/** What the document's encryption allows. */
public interface IAccessPermissions {
	boolean mayPrint();

	boolean mayAssemble();

	boolean mayCopy();

	boolean mayExtract();

	boolean mayModify();

	boolean mayModifyAnnotation();

	boolean mayFillForm();
}
