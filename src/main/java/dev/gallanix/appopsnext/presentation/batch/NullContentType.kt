package dev.gallanix.appopsnext.presentation.batch

import dev.gallanix.appopsnext.batch.model.BatchOperationItemResult

// Default content type: every result item shares the same (null) type
val NullContentType: (BatchOperationItemResult) -> Nothing? = { null }
