package archive;

public class ShellMetadataParser implements ConfigResolver
{

    @Override
    public XmlElement lookup(String cmdStr )
    {
        // Every lookup throws, so SHELL metadata always fails at runtime.
        try {
            throw new Exception("Shell Formatted Metadata Parser Not Implemented"); // TODO: implement shell like input
        }catch (Throwable t){
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
