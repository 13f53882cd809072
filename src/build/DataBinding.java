// Build step, run by resources.sh: the data binding layout pass. It copies the layouts without
// <layout> and <data> for aapt, and writes the layout info and the binding base classes.
// Arguments: the absolute res folder, the copy's folder, the layout info folder, the Java folder.
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.DataBindingBuilder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;
import java.io.File;
import java.util.List;

class DataBinding {

    public static void main(String[] args) throws Exception {
        File info = new File(args[2]);
        JavaFileWriter writer = new DataBindingBuilder().createJavaFileWriter(new File(args[3]));
        LayoutXmlProcessor processor = new LayoutXmlProcessor("com.draw.vj", writer, file -> file, true);
        processor.processResources(new LayoutXmlProcessor.ResourceInput(false, new File(args[0]), new File(args[1])), false, true);
        processor.writeLayoutInfoFiles(info);
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(List.of(), List.of(), info, List.of(), info, info,
                "com.draw.vj", false, null, true, false, true)), null).generateAll(writer);
    }
}
