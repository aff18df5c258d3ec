package app.util2;

/**
 * A mutable holder for a single value.
 */
public class BooleanHolder {
    
    /**
     * Holds any Object; the no-argument constructor leaves it null.
     */
    public Object v;

    public BooleanHolder(Object initialValue){
        v = initialValue;
    }    
    public BooleanHolder(){}
}
