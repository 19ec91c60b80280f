// Stand-in for Yandex Div's DivDataTag: a plain type, as DivErrorsReporter names it.
package com.yandex.div;

public class DivDataTag {
}
