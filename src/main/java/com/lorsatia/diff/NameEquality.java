package com.lorsatia.diff;

/**
 * An {@link EqualityTest} which matches non-text nodes whose parents are equal.
 */
public class NameEquality implements EqualityTest {
	public boolean matches(DiffNode d1, DiffNode d2) {
		if (!d1.sameAs(d2))
		{	
			return false;
		}
		else
		{
			if(d1.isText()){
				return false;
			}
			else{
				ElementNode att1 = (ElementNode) d1;
				ElementNode att2 = (ElementNode) d2;
				NamedNode par1 = att1.getParent();
				NamedNode par2 = att2.getParent();
				return par1 != null && par1.equals(par2);
			}	
		} 
	}
}
