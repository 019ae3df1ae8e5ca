package com.valrotia.mobile.field;

/**
 * Interface which defines the behavior of data components. A data component is a component which has:
 * <ul>
 *   <li>a value which can be set or gotten.</li>
 *   <li>an <i>modified</i> property which answers if the value has been modified or not</li>
 *   <li>an <i>modifiable</i> property which indicates if can modify or not the value.</li>
 * </ul>
 */

public interface IDataComponent {

	public void setValue(Object value);

	public Object getValue();
	
	/**
	 * Integer and real fields set this to true on every text edit, including text set through
	 * setValue.
	 */
	public boolean isModified();

	public boolean isFireEvent();
	
	public void setFireEvent(boolean fire);

	public void setModified(boolean modified);
	
	public boolean isModifiable();
	
}
