// The JsView core bundle: the engine evaluates it first in every new JS context.
