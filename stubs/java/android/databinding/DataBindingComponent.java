// Stand-in for android.databinding.DataBindingComponent (old data binding), which the data-binding compiler generates (in no
// artifact). This app declares no binding adapters, so it is empty.
package android.databinding;

public interface DataBindingComponent {
}
