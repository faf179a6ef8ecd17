function greet(argument) {
  return "Hello " + argument.name;
}
