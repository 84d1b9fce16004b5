/**
 * Call back class for results, tells the caller when the list of commands is complete 
 */
public class ResultCommand {
    public ResultCommand()
    {}
    
    /**
     * No-op by default; subclasses override it to react when the command list finishes.
     */
    public void Done()
    {
        
    }
    
    /**
     * No-op by default; subclasses override it to react when the command list stops early.
     */
    public void Abort()
    {
        
    }
    
}
