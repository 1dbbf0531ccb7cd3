// Stand-in for the class that the data-binding compiler generates in every app (it is in no artifact):
// DataBindingUtil looks it up by this name and asks it for the app's own generated mapper.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.norvibex.lanvodex.DataBinderMapperImpl());
    }
}
