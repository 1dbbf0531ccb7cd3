// Stand-in for androidx.databinding.DataBindingComponent, which the data-binding compiler generates (in no artifact). This app
// declares no binding adapters, so it is empty.
package androidx.databinding;

public interface DataBindingComponent {
}
