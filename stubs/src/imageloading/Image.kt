// Stand-in for the value type of an unidentified library lookup interface (the library copy
// imageloading/ImageLoader, `getImage(key)`); only the type is named.
package imageloading

class Image
