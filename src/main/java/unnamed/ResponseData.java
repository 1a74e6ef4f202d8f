package unnamed;

// An answer from the quote server
public abstract class ResponseData
{
}
